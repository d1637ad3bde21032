package com.calrovia.plugin.ble.device.proto;

/**
 * 用于定义当前蓝牙设备操作的状态。
 */
public enum DeviceOperationState {

    // Free to operate state.
    FREE,

    // connect device
    CONNECT_DEVICE,

    // read device information
    READ_DEVICE_INFO,

    // read pedometer feature
    READ_FEATURE_INFO,

    // wait to receive the password when connecting to the device.
    RECEIVE_PASSWORD,

    // notification enable state
    SET_NOTIFY_FOR_CHARACTERISTICS,

    // indication enable state
    SET_INDICATE_FOR_CHARACTERISTICS,

    // waiting set notify for kitchen scale
    OPERATING_SET_NOTIFY_FOR_KITCHEN_SCALE,

    // write broadcast ID
    WRITE_BROADCAST_ID,

    // waiting to receive random number from device
    RECEIVE_RANDOM_NUMBER,

    // write xor results list to device
    WRITE_XOR_RESULTS,

    // write bind user number
    WRITE_BIND_USER_NUMBER,

    // write unbind user number
    WRITE_UNBIND_USER_NUMBER,

    // write user info to device
    WRITE_USER_INFO,

    // write alarm clock information to device
    WRITE_ALARM_CLOCK,

    // write current time to device
    WRITE_UTC_TIME,

    // write disconnect command to device
    WRITE_DISCONNECT,

    // write delete user record command to device
    WRITE_DELETE_USER_RECORD,

    // write unit to device
    WRITE_DEVICE_UNIT,

    // wait for disconnecting from device.
    WAITING_FOR_DISCONNECT,

    // write vibration and voice command to device
    WRITE_VIBRATION_VOICE,

    // write current state to pedometer which support A2 protocol
    WRITE_CURRENT_STATE_FOR_PEDOMETER_A2,

    // write start measure command to device
    WRITE_START_MEASURE_COMMAND_TO_DEVICE,

    // write user massage to pedometer
    WRITE_USER_MESSAGE_TO_PEDOMETER,

    // write current state to pedometer
    WRITE_CURRENT_STATE_TO_PEDOMETER,

    // write target state to pedometer
    WRITE_TARGET_STATE_TO_PEDOMETER,

    // write unit conversion to pedometer
    WRITE_UNIT_CONVERSION_TO_PEDOMETER,

    // write user info finish, verify user info status
    WRITE_PEDOMETER_USER_INFO_DONE,

    // write bradcast id on sync data
    WRITE_BROADCAST_ID_ON_SYNC,

    // processing paired results
    PROCESSING_PAIRED_RESULTS,

    // processing uploaded results
    PROCESSING_UPLOADED_RESULTS,

    // waiting receive confirm pair result
    RECEIVE_CONFIRM_PAIR,

    // confirm pair results to device
    WRITE_PAIR_CONFIRM_RESULT,

    // write random number check result
    WRITE_RANDOM_NUMBER_CHECK_RESULT,

    // read device id from VP App
    READ_DEVICE_ID,

    // write VP App pair confirm result
    WRITE_VP_PAIR_CONFIRM_RESULT,

    // request device id for VP App
    REQUEST_DEVICE_ID,

    // write register for VP App
    WRITE_REGISTER,

    // received register result for VP App
    RECEIVE_REGISTER_RESULT,

    // write bind notice
    WRITE_BIND_NOTICE,

    // received bind result for VP App
    RECEIVE_BIND_RESULT,

    // request bind state
    REQUEST_BIND_STATE,

    // request unbind state
    REQUEST_UNBIND_STATE,

    // write unbind notice
    WRITE_UNBIND_NOTICE,

    // received unbind result for VP App
    RECEIVE_UNBIND_RESULT,

    // write auth response
    WRITE_AUTH_RESPONSE,

    // write auth response for wechat
    WRITE_AUTH_RESPONSE_FOR_WECHAT,

    // write init response for wechat
    WRITE_INIT_RESPONSE_FOR_WECHAT,

    // waiting to receive data
    WAITING_TO_RECEIVE_DATA,

    // waiting to send call message
    WAITING_TO_SEND_CALL_MESSAGE,

    // start measure data
    START_MEASURE_DATA,

    // received auth result
    RECEIVE_AUTH,

    // received init result
    RECEIVE_INIT,

    // write init response
    WRITE_INIT_RESPONSE,

    // write upgrade mode command to device
    WRITE_UPGRADE_MODE_TO_DEVICE,

    // write start DFU info command to device
    WRITE_START_DFU_COMMAND,

    // write receive init DFU info(init packet) to device
    WRITE_INIT_DFU_COMMAND,

    // write firmware image size to device
    WRITE_IMAGE_SIZE_COMMAND,

    // write receive firmware image to device
    WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND,

    // write validate firmware image command to device
    WRITE_VALIDATE_FIRMWARE_COMMAND,

    // write activate and reset command to device
    WRITE_ACTIVATE_AND_RESET_COMMAND,

    // write file data to device remaining length
    WRITE_FILE_DATA_TO_DEVICE,

    // write upgrade file header
    WRITE_UPGRADE_FILE_HEADER,

    // write block confirm command
    WRITE_FILE_BLOCK_CONFIRM_COMMAND,

    // write verify file command to device
    WRITE_START_VERIFY_COMMAND,

    // write file download complete command to device
    WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND,

    // write start upgrading notify command to device
    WRITE_START_UPGRADING_NOTIFY_COMMAND,

    // write wifi ssid to device
    WRITE_WIFI_SSID,

    // write wifi password to device
    WRITE_WIFI_PASSWORD,

    /**
     * The constants from here on carry no comments; their names give their steps in the device
     * flow.
     */
    READ_BATTERY_INFO,

    READ_CURRENT_TIME,

    SYNCING_DEVICE_TIME,

    USER_INFO_CONFIRM,

    RESET_MTU,

    RESET_LOGIN,

    SEND_BIND_REQUEST,

    ENABLE_CHARACTERISTIC,

    DISABLE_CHARACTERISTIC,

    LOGIN_RESET,

    GET_SN,

    GET_UNIT,

    GET_VERSION,

    GET_HISTORY_DATA,

    SYNC_BIND_STATE,

    ENABLE_OTA_CHARACTERISTIC,

    START_OTA,

    // 开启同步屏幕电源开关
    SYNC_SCREEN_POWER_ON
}
