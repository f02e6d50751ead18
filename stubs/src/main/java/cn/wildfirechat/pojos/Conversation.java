// Stand-in for the IM server SDK's conversation: type 0 private (target a user), 1 group (target a group).
package cn.wildfirechat.pojos;

public class Conversation {
    private int type;
    private String target;
    private int line;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }
}
