// Stand-in for the IM server SDK's result wrapper: the server's int code, its ErrorCode and the result.
package cn.wildfirechat.sdk.model;

import cn.wildfirechat.common.ErrorCode;

public class IMResult<T> {
    private final int code;
    private final T result;

    public IMResult(int code, T result) {
        this.code = code;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public ErrorCode getErrorCode() {
        return code == 0 ? ErrorCode.ERROR_CODE_SUCCESS : ErrorCode.ERROR_CODE_SERVER_ERROR;
    }

    public T getResult() {
        return result;
    }
}
