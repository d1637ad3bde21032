/*
 * Describes one command to write to a device and produces its bytes on demand. encodeCmdBytes
 * takes the first source available: a non-empty cmdBytes as it stands; otherwise, for opCode 0,
 * cmdStr decoded as hex or via String.getBytes, wrapped in an A5 or Test frame only when
 * autoFormat is on; any other opCode gives one zero byte. The two constructors set different
 * defaults, so the constructor chosen fixes cmd and whether protocol starts as Unknown or null.
 */
package com.calrovia.plugin.ble.data;

import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoDecoder;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.StringFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class IDeviceCmdSetting extends LSDeviceSyncSetting {

    /**
     * When zero, encodeCmdBytes uses the cmdStr path. Any other value makes it return just {0x00},
     * provided cmdBytes is empty.
     */
    private int opCode;

    /**
     * Written as the single category byte that follows the length in the Test frame.
     */
    private int dataType;

    public int getOpCode() {
        return opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    /**
     * When non-empty, encodeCmdBytes returns this same array reference and ignores every other
     * field.
     */
    private byte[] cmdBytes;

    private LSProtocolType protocol;
    private String cmdStr;

    /**
     * A frame is built only when this is true and protocol is not LSProtocolType.Unknown.
     */
    private boolean autoFormat;

    /**
     * Only StringFormat.HEX's value makes cmdStr be parsed as hex. Any other value, including UTF,
     * falls back to String.getBytes.
     */
    private int strFormat;

    private String position;

    public byte[] getCmdBytes() {
        return cmdBytes;
    }

    public void setCmdBytes(byte[] cmdBytes) {
        this.cmdBytes = cmdBytes;
    }

    public LSProtocolType getProtocol() {
        return protocol;
    }

    public void setProtocol(LSProtocolType protocol) {
        this.protocol = protocol;
    }

    public String getCmdStr() {
        return cmdStr;
    }

    public void setCmdStr(String cmdStr) {
        this.cmdStr = cmdStr;
    }

    public boolean isAutoFormat() {
        return autoFormat;
    }

    public void setAutoFormat(boolean autoFormat) {
        this.autoFormat = autoFormat;
    }

    public int getStrFormat() {
        return strFormat;
    }

    public void setStrFormat(int strFormat) {
        this.strFormat = strFormat;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return "IDeviceCmdSetting{" +
                ", cmdBytes=" + Arrays.toString(cmdBytes) +
                ", cmdStr='" + cmdStr + '\'' +
                ", autoFormat=" + autoFormat +
                ", strFormat=" + strFormat +
                ", writePosition='" + position + '\'' +
                ", protocol=" + protocol +
                ", opCode=" + opCode +
                ", dataType=" + dataType +
                '}';
    }

    /**
     * Opcode form. cmd is fixed at 0xFF01, protocol starts as Unknown and strFormat as UTF, so no
     * frame is built unless the caller later sets both protocol and autoFormat.
     */
    public IDeviceCmdSetting(int opCode) {
        super();

        this.autoFormat = false;

        this.protocol = LSProtocolType.Unknown;

        this.strFormat = StringFormat.UTF.getValue();

        cmd = 0xFF01;

        this.opCode = opCode;
    }

    /**
     * Raw-bytes form. protocol is left null and strFormat 0, and opCode is 0, so encodeCmdBytes
     * falls back to cmdStr if the bytes are empty.
     */
    public IDeviceCmdSetting(byte[] cmdBytes, String position) {
        super();

        this.cmdBytes = cmdBytes;

        this.autoFormat = false;

        this.position = position;

        this.opCode = 0x00;

        if (cmdBytes != null && cmdBytes.length > 0) {
            // cmd is the first byte read as unsigned, for example (byte)0xA5 gives 165. For null
            // or empty bytes, cmd keeps whatever the superclass set.
            cmd = ByteUtils.toUnsignedInt(cmdBytes[0]);
        }
    }

    @Override
    public byte[] encodeCmdBytes() {
        if (cmdBytes != null && cmdBytes.length > 0) {
            return cmdBytes;
        } else {
            // A null or empty cmdStr on this path falls through to the final return null.
            if(opCode == 0){
                if (cmdStr != null && cmdStr.length() != 0) {
                    byte[] byteFormatData = null;
                    if (strFormat == StringFormat.HEX.getValue()) {
                        byteFormatData = ByteUtils.hexToBytes(cmdStr);
                    } else {
                        // Uses the platform default charset; strFormat values other than HEX are
                        // not otherwise told apart.
                        byteFormatData = cmdStr.getBytes();
                    }

                    // Without framing, the raw decoded bytes go out exactly as they are.
                    if (autoFormat && protocol != LSProtocolType.Unknown) {
                        return format(byteFormatData, protocol);
                    } else {
                        return byteFormatData;
                    }
                }
            }else{
                return new byte[]{0x00};
            }

            // Reached only when opCode is 0 and there is no usable cmdStr.
            return null;
        }
    }

    @Override
    public int getCmd() {
        return cmd;
    }


    /**
     * Returns null for an empty payload and for any protocol other than A5 or Test, so
     * encodeCmdBytes can return null even when autoFormat is set.
     */
    private byte[] format(byte[] payload, LSProtocolType encodeProtocol) {
        if (payload == null || payload.length == 0) {
            return null;
        }

        // For A5, the payload goes through A5ProtoDecoder.encodePackage with the fixed "8000"
        // argument, the command version constant and the inherited deviceMac.
        if (encodeProtocol == LSProtocolType.A5) {
            // 根据调用者的需求拼接成一条完整的命令
           return new A5ProtoDecoder(deviceMac, null).encodePackage("8000", payload, BaseDeviceProtocol.MOMBO_PLUS_COMMAND_VERSION);
        } else if (encodeProtocol == LSProtocolType.Test) {
            return formatTestCommand(payload);
        }

        return null;
    }

    private byte[] formatTestCommand(byte[] payload) {
        // Frame layout is 0xA5, a big-endian 16-bit length equal to payload+2, the dataType byte,
        // the payload, then a checksum byte. For payload {01,02,03} with dataType 0x10, the bytes
        // are A5 00 05 10 01 02 03.
        ByteBuffer byteBuffer = ByteBuffer.allocate(1 + 2 + 1 + payload.length)
                .order(ByteOrder.BIG_ENDIAN);
        //命令编号
        byteBuffer.put((byte) 0xA5);
        //命令长度
        byteBuffer.putShort((short) (1 + 1 + payload.length));

        //数据分类
        byteBuffer.put((byte) this.dataType);

        //数据部分
        byteBuffer.put(payload);

        // The buffer was sized exactly, so position equals capacity and the copy keeps every byte.
        byte[] temp = byteBuffer.array();

        //去掉没用的空间，得到数据命令
        temp = Arrays.copyOf(temp, byteBuffer.position());

        //校验和
        int sum = ByteUtils.sumUnsignedBytes(temp);

        // One extra byte is allocated for the checksum. In the example, the sum of A5 00 05 10 01
        // 02 03 is 192, so C0 is appended.
        ByteBuffer result = ByteBuffer.allocate(temp.length + 1)
                .order(ByteOrder.BIG_ENDIAN);
        //加入发送数据
        result.put(temp);
        // Only the low 8 bits of the sum are kept, for example a sum of 0x1C0 becomes 0xC0.
        result.put((byte) (sum & 0xFF));

        return Arrays.copyOf(result.array(), result.position());
    }
}
