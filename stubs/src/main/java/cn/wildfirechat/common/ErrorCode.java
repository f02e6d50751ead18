// Stand-in for the IM server SDK's error codes: only success and the one failure that the stand-in
// RobotService reports for any non-zero server code.
package cn.wildfirechat.common;

public enum ErrorCode {
    ERROR_CODE_SUCCESS,
    ERROR_CODE_SERVER_ERROR,
}
