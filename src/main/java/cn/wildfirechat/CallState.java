/*
 * Call lifecycle states, from idle through outgoing or incoming to connecting and connected.
 */
package cn.wildfirechat;

public enum CallState {
        //Idle状态
        kWFAVEngineStateIdle,
        //呼出状态
        kWFAVEngineStateOutgoing,
        //呼入状态
        kWFAVEngineStateIncomming,
        //正在连接状态，双方正交换媒体信息
        kWFAVEngineStateConnecting,
        //已连接状态，媒体交换成功
        kWFAVEngineStateConnected,
}
