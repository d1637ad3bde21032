package com.calrovia.plugin.ble.device.proto;

/**
 * 设备指令处理动作Enumerations
 *
 */
public enum IProtoAction {
    /**
     * States of a device protocol flow; FREE means no step is in progress.
     */
    FREE,//Status Free
    CONNECT_DEVICE,//Connect devices
    READ_DEVICE_INFO,//Read device information
    READ_FEATURE_INFO,//Read feature values
    RECEIVE_PASSWORD,//Accept password
    SET_NOTIFY_FOR_CHARACTERISTICS,//setNotify
    SET_INDICATE_FOR_CHARACTERISTICS,//setIndicate
    OPERATING_SET_NOTIFY_FOR_KITCHEN_SCALE,//Kitchen Scales setNotify
    /**
     * Pairing steps run roughly in the order listed here, but each protocol chooses which of them
     * it uses.
     */
    WRITE_BROADCAST_ID,//Write Broadcast ID
    RECEIVE_RANDOM_NUMBER,//Receive a random number
    WRITE_XOR_RESULTS,//Write XOR results
    WRITE_BIND_USER_NUMBER,//Write Bind the user number
    WRITE_UNBIND_USER_NUMBER,//Write Unbinding user number
    WRITE_USER_INFO,//Write user information
    WRITE_ALARM_CLOCK,//Write alarm clock
    WRITE_UTC_TIME,//WRITE_UTC_TIME
    WRITE_DISCONNECT,//Write disconnect
    WRITE_DELETE_USER_RECORD,//Delete user records
    WRITE_DEVICE_UNIT,//Write Device Unit
    WAITING_FOR_DISCONNECT,//Waiting for disconnection
    WRITE_VIBRATION_VOICE,//Write user vibration information
    WRITE_CURRENT_STATE_FOR_PEDOMETER_A2,//WRITE_CURRENT_STATE_FOR_PEDOMETER_A2
    WRITE_START_MEASURE_COMMAND_TO_DEVICE,//Write measurement command
    WRITE_USER_MESSAGE_TO_PEDOMETER,//Write pedometer User Information
    WRITE_CURRENT_STATE_TO_PEDOMETER,//WRITE_CURRENT_STATE_TO_PEDOMETER
    WRITE_TARGET_STATE_TO_PEDOMETER,//WRITE_TARGET_STATE_TO_PEDOMETER
    WRITE_UNIT_CONVERSION_TO_PEDOMETER,//WritePedometerUnitConversion
    WRITE_PEDOMETER_USER_INFO_DONE,//Write pedometer User Information completed
    /**
     * Same write as WRITE_BROADCAST_ID, but issued while syncing rather than pairing.
     */
    WRITE_BROADCAST_ID_ON_SYNC,//Write Broadcast ID during sync
    PROCESSING_PAIRED_RESULTS,//PROCESSING PAIRED RESULTS
    PROCESSING_UPLOADED_RESULTS,//PROCESSING UPLOADED RESULTS
    RECEIVE_CONFIRM_PAIR,//Receiving pairing session authentication queries
    WRITE_PAIR_CONFIRM_RESULT,//Responding to pair authentication
    WRITE_RANDOM_NUMBER_CHECK_RESULT,//Responding to Random Check

    READ_DEVICE_ID,//Read DeviceId

    /**
     * The register, bind and unbind steps come in write and receive pairs; each RECEIVE state
     * waits for the device's reply to the write before it.
     */
    WRITE_VP_PAIR_CONFIRM_RESULT,//WRITE VP AUTHENTICATION RESULT
    REQUEST_DEVICE_ID,//REQUEST DEVICE ID
    WRITE_REGISTER,//WRITE REGISTER RESPONSE
    RECEIVE_REGISTER_RESULT,//RECEIVED REGISTER RESULT
    WRITE_BIND_NOTICE,//WRITE BIND NOTICE
    RECEIVE_BIND_RESULT,//RECEIVED BINDING RESULT
    REQUEST_BIND_STATE,//REQUEST SYNCHRONIZED BINDING STATE
    REQUEST_UNBIND_STATE,//REQUEST UNBINDING PACKET STATE
    WRITE_UNBIND_NOTICE,//WRITE UNBIND NOTICE
    RECEIVE_UNBIND_RESULT,//RECEIVED UNBIND RESULT
    WRITE_AUTH_RESPONSE,//WRITE AUTH RESPONSE

    /**
     * Separate auth and init responses are kept for the WeChat flow, apart from
     * WRITE_AUTH_RESPONSE and WRITE_INIT_RESPONSE.
     */
    WRITE_AUTH_RESPONSE_FOR_WECHAT,//WRITE AUTH RESPONSE FOR WECHAT
    WRITE_INIT_RESPONSE_FOR_WECHAT,//WRITE INIT RESPONSE FOR WECHAT

    WAITING_TO_RECEIVE_DATA, //WAITING TO RECEIVE DATA


    WAITING_TO_SEND_CALL_MESSAGE,//Waiting to send phone message to VP device
    START_MEASURE_DATA,//TRANSFER START MEASURE COMMAND
    RECEIVE_AUTH,//Accept certification

    /**
     * RECEIVE_INIT waits for the device init request and WRITE_INIT_RESPONSE answers it.
     */
    RECEIVE_INIT,
    WRITE_INIT_RESPONSE,


    //DFU mode

    WRITE_UPGRADE_MODE_TO_DEVICE,//WRITE DEVICE UPGRADE MODE
    /**
     * Firmware upgrade steps, listed in the order an upgrade normally moves through them.
     */
    WRITE_START_DFU_COMMAND,//Start upgrading
    WRITE_INIT_DFU_COMMAND,//Initialize a packet
    WRITE_IMAGE_SIZE_COMMAND,//Write code size
    WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND,//Receive firmware
    WRITE_VALIDATE_FIRMWARE_COMMAND,//VALIDATE FIRMWARE COMMAND
    WRITE_ACTIVATE_AND_RESET_COMMAND,//ACTIVATE AND RESET COMMAND
    WRITE_FILE_DATA_TO_DEVICE,//BEGIN TO WRITE FILE DATA
    WRITE_UPGRADE_FILE_HEADER,//WRITE UPGRADE FILE HEADER
    WRITE_FILE_BLOCK_CONFIRM_COMMAND,//FILE BLOCK CONFIRM COMMAND
    WRITE_START_VERIFY_COMMAND,//START VERIFY COMMAND
    WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND,//FILE DOWNLOAD COMPLETE COMMAND
    WRITE_START_UPGRADING_NOTIFY_COMMAND,//ENTERING UPGRADE COMMAND
    /**
     * WiFi credentials are sent as two separate steps, SSID first and then password.
     */
    WRITE_WIFI_SSID,//WRITE WIFI SSID
    WRITE_WIFI_PASSWORD,//WRITE WIFI PASSWORD
    READ_BATTERY_INFO,//READ BATTERY INFO
    READ_CURRENT_TIME,//READ_CURRENT_TIME
    SYNCING_DEVICE_TIME,//SYNCING_DEVICE_TIME
    USER_INFO_CONFIRM,//USER INFO CONFIRM
    RESET_MTU,//RESET MTU
    /**
     * The constants from here on carry no description; their names are the only guide to their
     * meaning.
     */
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
}
