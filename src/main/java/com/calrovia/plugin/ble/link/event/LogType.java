package com.calrovia.plugin.ble.link.event;

/** 
 * 日志事件类型
 **/

public enum LogType {

	/**
	 * Values at 0xF000 (61440) and above form a separate block; EventMessage.format uses that
	 * threshold to pick tab spacing, so new codes must stay on the correct side. 61441 and 61458
	 * are unused.
	 */
	Enable_Character(61440),//订阅特征
	Abnormal_Disconnect(61442),//异常断开连接
	Enable_Bluetooth(61443), //恢复蓝牙
	Call_State_Changed(61444),//打电话状态,来电,去电
	Cancel_Connection(61445),//取消连接
	Connect_State_Change(61446),//连接状态改变事件
	Broadcast_Message(61447),//广播消息接收情况
	Reconnect_Message(61448),//重连流程
	Upgrade_Progress(61449),//升级进度
	Request_Disconnect(61450),//要求断开连接原因
	Write_No_Response(61451),//写出无响应
	Restart_Bluetooth(61452),//重启蓝牙
	Bluetooth_Status(61453),//蓝牙开关发生变化
	Ble_Event_Change(61454),//Ble 状态码变化事件
	Set_Measure_Device(61455),//设置测量设备
	Program_Exception(61456),//程序异常
	Connection_Queue(61457),//连接队列
	Check_Permission(61459),//检测权限
	Release_Resources(61460),//释放BLE资源
	Update_Gps_Status(61461),//更新GPS状态
	Notification_Service(61462),//通知服务消息
	Cancel_Reconnect(61463),//取消重连的原因 
	Close_Gatt_Request(61464),//close
	/**
	 * Codes in this low block are not contiguous, and some numbers are skipped, so values cannot
	 * be used as array indexes.
	 */
	Start_SDK(0),//启动sdk
	Start_Service(1),//启动服务
	Start_Scan(2),//开始扫描
	Stop_Scan(3),//停止扫描
	Connect_Device(4),//连接设备
	Gatt_Services(7),//获取Gatt服务信息
	Receive_Data(9),//接收到数据
	Write_Response(10),//写入响应
	Close_Bluetooth(14),//关闭蓝牙
	Close_Gatt(19),//关闭Gatt连接
	App_Message(20),//APP消息
	Stop_Service(21),//关闭服务
	Stop_SDK(22),//关闭sdk
	Data_Parse(23),//数据解析
	Warning_Message(24),//警告信息
	Close_Character(25),//关闭订阅特征
	Scan_Results(26),//扫描结果
	Scan_Message(28),//扫描消息
	Scan_Timeout(29),//扫描超时
	Connect_Timeout(30),//连接超时
	Check_Connected(32),//检测已连接设备
	Read_Character(36),//读取特征值
	Delete_Device(37),//删除设备
	Add_Device(38),//添加设备
	Connect_Failure(39),//连接失败
	Restart_Service(41),//重启服务
	Add_Action(44),//创建发送指令
	Check_Action(45),//检测发送指令是否成功
	Update_Event(46),//更新发送指令
	Scan_Caching(50),//扫描缓存设备
	Reset_Protocol(51),//重置协议
	Message_Remind(54),//消息提醒
	Read_Response(55),//读取响应
	Pair_Results(58),//配对结果
	Access_Service(61),//接入服务消息
	Message_Filter(62),//消息过滤
	Device_Filter(63),//设备过滤
	Measure_Devices(64),//测量类设备
	Upgrade_Message(65),//升级消息
	Write_Call_Msg(66), //发送消息类型电话
	Write_Push_Msg(67), //发送消息类型
	Refresh_Service(68),//刷新服务
	Operating_Msg(69), //操作的消息
	/**
	 * Push_Message has no description in its comment column, unlike its neighbours.
	 */
	Push_Message(70),
	Write_Timeout(71),//发送指令超时
	Gatt_Message(72), //Gatt消息
	Player_Service(73),//播放服务消息
	Start_Record(74), //开始记录
	Callback_Msg(75), //回调状态
	Pairing_Msg(76), //配对消息
	Gatt_Service(77),//Gatt服务
	File_Message(78),//file操作消息
	;

	/**
	 * Values are fixed per constant; persisted or logged numbers depend on them, so existing
	 * values must not be renumbered.
	 */
	private int value = 0;

	LogType(int value) {
		this.value = value;
	}
	public int getValue(){
		return this.value;
	}


}
