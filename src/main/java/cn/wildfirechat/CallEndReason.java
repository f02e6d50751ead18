package cn.wildfirechat;

/**
 通话结束类型
 */
public enum CallEndReason {
    //未知
    kWFAVCallEndReasonUnknown,
    //对方正忙
    kWFAVCallEndReasonBusy,
    //信令错误
    kWFAVCallEndReasonSignalError,
    //挂断
    kWFAVCallEndReasonHangup,
    //媒体错误
    kWFAVCallEndReasonMediaError,
    //对方已挂断
    kWFAVCallEndReasonRemoteHangup,
    //打开相机失败
    kWFAVCallEndReasonOpenCameraFailure,
    //超时
    kWFAVCallEndReasonTimeout,
    //挂断: 其他端已处理
    kWFAVCallEndReasonAcceptByOtherClient,  //accept by other client
    //挂断: 所有人都已离开(群聊或会议)
    kWFAVCallEndReasonAllLeft,              //all user leave
    //挂断: 对方忙
    kWFAVCallEndReasonRemoteBusy,
    //挂断: 对方超时未响应
    kWFAVCallEndReasonRemoteTimeout,
    //挂断: 对方网络错误
    kWFAVCallEndReasonRemoteNetworkError,
    //会议房间被销毁
    kWFAVCallEndReasonRoomDestroyed,
    //会议房间不存在
    kWFAVCallEndReasonRoomNotExist,
    //会议房间人数已满
    kWFAVCallEndReasonRoomParticipantsFull,
    /**
     * Interrupted and RemoteInterrupted follow the same pattern: the local side versus the peer.
     */
    kWFAVCallEndReasonInterrupted,
    kWFAVCallEndReasonRemoteInterrupted,
}
