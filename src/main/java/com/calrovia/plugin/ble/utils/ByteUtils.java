/*
 * Static helpers that move values between byte arrays, hex text, strings and numbers, plus CRC
 * checksums and splitting or joining byte arrays. The class keeps no fields, so every result
 * depends only on the arguments. Hex parsing goes through hexCharToNibble (hexStringToBytes) or
 * hexDigitValue (hexCharsToBytes). The float packers (encodeFloatTwoBytes, encodeFloatFourBytes)
 * and unpackers (decodeShortToFloat, decodeIntToFloat) share one format: an integer base times 10
 * to a power stored in a nibble, with nibble value n meaning 10^(n-16). floatToHex builds its own
 * exponent-plus-mantissa string through roundHalfUp, countDecimalPlaces and floatToScaledHex. The
 * methods near the end mostly hand their work to the earlier ones under other names.
 */
package com.calrovia.plugin.ble.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("DefaultLocale")
public class ByteUtils {

	/**
	 * 将字节转换成对应的字符
	 * 
	 * @param rec
	 * @return：String 对应的字符
	 * 
	 */
	public static String bytesToString(byte[] rec) {

		// A null array gives an empty string rather than null.
		if (rec == null) {
			return "";
		}
		String m = "";
		char[] chars = new char[rec.length];
		for (int i = 0; i < rec.length; i++) {
			// The signed cast maps bytes 0x00 to 0x7F to their ASCII characters; bytes 0x80 to
			// 0xFF are sign-extended into chars U+FF80 to U+FFFF.
			chars[i] = (char) rec[i];
		}
		for (int i = 0; i < chars.length; i++) {
			m += chars[i];
		}
		// trim drops leading and trailing chars at or below a space, including NUL padding bytes.
		return m.trim();
	}
	
	/**
	 * UTF-8编码方式字节转String
	 * @param target
	 * @return
	 */
	public static String utf8BytesToString(byte[] target) {
		String result = null;
		try {
			// The UnsupportedEncodingException path is only a formality, since every Java platform
			// must support UTF-8, so non-null input always gives a string.
			result =  new String(target, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 将字符串转换为字节（平台默认编码）
	 * 
	 * @param string
	 * @return 字节数组
	 */
	public static byte[] stringToBytes(String string) {

		// A null string gives null; otherwise the bytes come from the platform default charset,
		// which on Android is UTF-8.
		if (string == null || string.length() < 0) {
			return null;
		}
		try {
			return string.getBytes();

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * hexCharToNibble
	 * @param hexChar
	 * @return
	 */
	public static byte hexCharToNibble(char hexChar) {  //只能是0-9,A-F之间的数
		// The result is the digit's value for uppercase 0-9 and A-F and -1 for any other
		// character, lowercase included, so callers uppercase first.
		return (byte)"0123456789ABCDEF".indexOf(hexChar);


	}

	/**
	 * 返回无符号整形能表示的字节
	 * @param b
	 * @return 返回无符号整形能表示的字节
	 */
	public static int toUnsignedInt(final byte b){

		// Masking drops the sign extension: (byte) 0xFF gives 255 instead of -1.
		return b & (0xFF);

	}

	/**
	 * 返回无符号整形能表示的int
	 * @param n
	 * @return int
	 */
	public static int toUnsignedShort(final short n){
		// The mask is 0xFFFF, so (short) -2 gives 65534.
		return n & ((1 << 16) - 1);	
	}

	/**
	 * 将字节转换成对应的字符
	 * 
	 * @param rec
	 * @return：String 对应的字符
	 * 
	 */
	public static String bytesToCharString(byte[] rec) {

		// Works exactly like bytesToString: each byte is cast to a char, and the joined text is
		// trimmed.
		if (rec == null) {
			return "";
		}
		String m = "";
		char[] chars = new char[rec.length];
		for (int i = 0; i < rec.length; i++) {
			chars[i] = (char) rec[i];
		}
		for (int i = 0; i < chars.length; i++) {
			m += chars[i];
		}
		return m.trim();
	}

	/**
	 * hexStringToBytes
	 * @param hexString
	 * @return
	 */
	public static byte[] hexStringToBytes(String hexString) //will throw exception　就是把代表字符的Byte变为字节     
	{      

		// Null or empty input gives null instead of an empty array.
		if (hexString == null || hexString.equals(""))     
		{     
			return null;     
		}     

		// Uppercasing lets lowercase digits pass, since hexCharToNibble knows only uppercase ones.
		hexString = hexString.toUpperCase();
		// Integer division drops a trailing odd character: "0A1" gives one byte, 0x0A.
		int len = (hexString.length()/2);     
		char[] hexChars = hexString.toCharArray(); //将字符串变成字符数组    
		byte[] d = new byte[len];     
		for (int i=0; i<len; ++i)     
		{     
			int pos = i*2;     
			byte nibble0 = hexCharToNibble(hexChars[pos]);
			byte nibble1 = hexCharToNibble(hexChars[pos+1]);

			// The first character of each pair is the high nibble: "1F" gives 0x10 | 0x0F = 0x1F.
			d[i] = (byte)((nibble0 << 4) | nibble1);   //移位或

		}     
		return d;     
	}   
	/**
	 * 
	 * @param b 
	 * @return 大写十六进制字符串，每字节2个字符
	 */
	public static String bytesToHexString(byte[] b) {  
		if (b == null) {
			// Null gives the literal text "null", not an empty string.
			return "null";
		}

		String ret = "";  
		String hex = "";  
		for (int i = 0; i < b.length; i++) {  
			// Masking with 0xFF keeps negative bytes to two hex digits; the single-digit case is
			// zero-padded, so {0x0A, 0xFF} gives "0AFF".
			hex = Integer.toHexString(b[i] & 0xFF);  
			if (hex.length() == 1) {  
				hex = '0' + hex;  
			}  
			ret += hex;  
		}  
		return ret.toUpperCase().trim();  
	} 

	/**
	 * 获取16进制字符的分隔符
	 * @param b 被转换的字节码
	 * @return 以"-"分隔的大写十六进制字符串
	 */
	public static String bytesToDashedHex(byte[] b) {
		if (b == null) {
			return "";
		}

		String ret = "";  
		String hex = "";
		for (int i = 0; i < b.length; i++) {
			hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex;
			// A dash goes only between bytes, never after the last: {0x01, 0xAB} gives "01-AB".
			if (i < b.length - 1) {
				ret += "-";
			}
		}
		return ret.toUpperCase();
	}

    /**
     * 不足长度，向左补0
     * @param source
     * @return
     */
    public static String padLeftWithZeros(String source, int strLength) {
        StringBuilder sb = new StringBuilder();
        // Null and empty sources both give an empty string, not a string of zeros.
        if (source == null) {
            return sb.toString();
        }
        if (source.length() <= 0) {
            return sb.toString();
        }
        // Only shorter strings are padded: ("7", 3) gives "007", and a source of strLength or more
        // comes back unchanged.
        if (source.length() < strLength) {
            int temp = strLength - source.length();
            if (temp <= 0) {
                sb.append(source);
            } else {
                for (int i = 0; i < temp; i++) {
                    sb.append("0");
                }
                sb.append(source);
            }
        } else {
            sb.append(source);
        }
        return sb.toString();
    }

    /**
     * 
     * @param d
     * @return d 4 字节
     */
    public static String floatToHex(float d) {

        String hexStr = "";
        String twoByteIntStr = "";
        // The result is the exponent byte followed by six hex digits of the mantissa. Example:
        // 12.25 keeps its value after rounding, has 2 decimals, exponent -2 gives "fe", and 1225
        // gives "4c9", padded to "0004c9", so the result is "fe0004c9" in lowercase.
        d = roundHalfUp(d, 6);
        int count = countDecimalPlaces(d);
        // The exponent is stored as a two's-complement byte, so 1 decimal gives 0xFF and 2 give
        // 0xFE.
        int twoComplement = -count;
        String hex = Integer.toHexString(twoComplement & 0xFF);
        String tempStr = floatToScaledHex(d);

        // The mantissa is left-padded to six hex digits (three bytes); longer mantissas are kept
        // whole, which makes the string longer.
        if (tempStr.length() < 6) {
            twoByteIntStr = zeroString(6 - tempStr.length()) + tempStr;
        } else {
            twoByteIntStr = tempStr;
        }
        hexStr = hex + twoByteIntStr;

        return hexStr;
    }


    public static byte[] intToBytesBigEndian(int intVal) {

        byte[] ret = new byte[4];
        // The most significant byte comes first: 0x01020304 gives {01, 02, 03, 04}.
        ret[0] = (byte) ((intVal >> 24) & 0xff);
        ret[1] = (byte) ((intVal >> 16) & 0xff);
        ret[2] = (byte) ((intVal >> 8) & 0xff);
        ret[3] = (byte) ((intVal) & 0xff);

        return ret;
    }

    public static byte[]shortToBytesBigEndian(short shortVal){
        byte[] byteArray = new byte[2];
        // The shift binds tighter than the mask, so this is (shortVal >> 8) & 0xff, the high byte.
        byteArray[0] = (byte) (shortVal >> 8 & 0xff);
        byteArray[1] = (byte) (shortVal & 0xff);
        return byteArray;
    }

    /**
     * 
     * @param bytes  return int 4字节
     */
    public static int bytesToIntBigEndian(byte[] bytes) {
        int ret = 0;
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // readInt takes the first four bytes, big-endian; bytes past the fourth are ignored.
            // Fewer than four raise EOFException, which is caught, so 0 comes back.
            ret = dis.readInt();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public static int bytesToShortBigEndian(byte[] bytes) {
        short ret = 0;
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // The short is sign-extended into the int, so {0xFF, 0xFE} gives -2, not 65534. Fewer
            // than two bytes give 0.
            ret = dis.readShort();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * trimTrailingZeros
     * @param bytes
     * @return
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static byte[] trimTrailingZeros(byte[] bytes){
        // Scans back from the end past zero bytes only, so {1, 0, 2, 0, 0} gives {1, 0, 2}, and an
        // all-zero array gives an empty array.
        int i = bytes.length - 1;
        while (i >= 0 && bytes[i] == 0) {
            --i;
        }
        return Arrays.copyOf(bytes, i + 1);
    }

    public static String nonEmptyUtf8String(byte[] target){
        String result = null;
        // Differs from utf8BytesToString in that an empty array also gives null.
        if ((target != null) && (target.length > 0)) {
            try {
                result = new String(target, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static byte[] hexCharsToBytes(final char[] hexChars) {
        final int len = hexChars.length;
        // Odd lengths are rejected up front, so the loop below can always read two characters per
        // byte.
        if ((len & 1) != 0) {
            throw new RuntimeException("Odd number of characters.");
        }
        final byte[] out = new byte[len >> 1];
        for (int i = 0, j = 0; j < len; i++) {
            // Each pair is read high nibble then low nibble; hexDigitValue accepts either case and
            // throws for any other character, naming its index.
            int f = hexDigitValue(hexChars[j], j) << 4;
            j++;
            f = f | (hexDigitValue(hexChars[j], j));
            j++;
            out[i] = (byte) (f & 0xFF);
        }
        return out;
    }

    /**
     * formatDecimal
     * @param num
     * @param length
     * @return
     */
	public static String formatDecimal(double num, int length) {
        // Scale 0 returns the long from Math.round, with no decimal point, e.g. 2.6 gives "3".
        if (length == 0) {
            return String.valueOf(Math.round(num));
        }
        double temp = Math.pow(10, length);
        // Math.round rounds halves toward positive infinity. With 3.14159 and length 2: 314.159
        // rounds to 314, divided by 100 gives "3.14". Trailing zeros are not kept: 2.0 gives
        // "2.0", not "2.00".
        return String.valueOf(Math.round(num * temp) / temp);
    }

    public static String truncateToByteLength(String utf8FormatString,int byteLength){
        if(utf8FormatString==null||utf8FormatString.equals("")){
            return "";
        }
        // The byte count is measured in the platform default charset, and the cut may land inside
        // a multi-byte character.
        byte[] bytes=utf8FormatString.getBytes();
        byte[] subBytes=new byte[Math.min(byteLength,bytes.length)];
        System.arraycopy(bytes, 0, subBytes, 0, subBytes.length);
        String tempString=new String(subBytes);
        // A split character decodes to replacement characters that the source lacks, so characters
        // are removed from the end until the text is found in the source; the empty string always
        // matches, so the loop ends.
        while(!utf8FormatString.contains(tempString)){
            tempString=tempString.substring(0,tempString.length()-1);
        }
        return tempString;
    }

    public static byte[] subBytes(byte[] source, int startIndex, int endIndex)
    {
        byte[] target = null;
        try
        {
            // endIndex is exclusive: (source, 2, 5) copies indices 2, 3 and 4. A negative length
            // or out-of-range indices throw, and the catch turns that into null.
            int len = endIndex - startIndex;
            target = new byte[len];
            System.arraycopy(source, startIndex, target, 0, target.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return target;
    }

    public static String padLeftToLength(String target,int length){
        if(target==null){
            return "";
        }
        String result="";
        // If target already has at least length characters, the loop does not run and target comes
        // back unchanged: ("1a", 8) gives "0000001a".
        for(int i=0;i<length-target.length();i++){
            result+="0";
        }
        result+=target;
        return result;
    }

    /**
     * CRC-16/CCITT（字节方式计算），初值0xFFFF
     * @param bytes
     * @return 4字节：低字节、高字节、0、0
     */
    public static byte[] computeChecksum16(byte[] bytes){
        int crcHigh = 0xff;
        int crcLow = 0xff;
        for (int index = 0 ; index < bytes.length; index++) {
            // crcHigh stays in 0..255, so masking after the XOR with the sign-extended byte leaves
            // exactly the low eight bits of their XOR.
            int x = (crcHigh ^ bytes[index]) & 0xff;
            x ^= x >> 4;
            // ((x << 1) >> 4) equals x >> 3 here, since x is below 256; with the x << 4 and x << 5
            // terms this is the table-free shift-and-XOR update for polynomial 0x1021.
            int newHigh = crcLow ^ (x << 4) ^ ((x << 1) >> 4);
            int newLow = x ^ (x << 5);
            crcLow = newLow & 0xff;
            crcHigh = newHigh & 0xff;
        }
        // An empty input leaves the initial register, giving {0xFF, 0xFF, 0, 0}.
        byte result[] = new byte[4];
        result[0] = (byte) crcLow;
        result[1] = (byte) crcHigh;
        result[2] = 0;
        result[3] = 0;
        return  result;
    }

    public static byte[] crc32HexBytes(byte[] bytes){
        // crc32 fits in 32 bits, so padding its hex to eight digits always gives four bytes,
        // big-endian: a CRC of 0x1A2B gives {00, 00, 1A, 2B}.
        return hexStringToBytes(padLeftToLength(Long.toHexString(crc32(bytes)),8));
    }

    @SuppressLint("NewApi")
    public static ArrayList<byte[]> splitIntoChunks(byte[] source,int chunkSize){
        // Null or empty input gives null, not an empty list.
        if(source==null||source.length==0){
            return null;
        }
        ArrayList<byte[]> chunks = new ArrayList<byte[]>();
        int i = 0;
        // Java evaluates arguments left to right, so the old i is the start of the range before i
        // += chunkSize moves it to the end. With 10 bytes and chunkSize 4, the loop adds 0..4 and
        // 4..8 and stops at i = 8, since 8 is not below 6.
        for ( i =0 ;i < source.length -chunkSize;) {
            chunks.add(Arrays.copyOfRange(source, i, i+=chunkSize));
        }

        // The remainder becomes the last chunk, giving sizes 4, 4, 2 above. For an exact multiple,
        // such as 8 bytes by 4, the loop stops one chunk early, so no empty chunk is added.
        chunks.add(Arrays.copyOfRange(source, i, source.length));

        return chunks;
    }

    public static String zeroString(int n) {
        // Zero or negative counts give an empty string.
        if (n <= 0) {
            return "";
        }
        StringBuilder stringLit = new StringBuilder();
        for (int i = 0; i < n; i++) {
            stringLit.append("0");
        }
        return stringLit.toString();
    }

    /**
     * roundToScale
     * @param x
     * @param y
     * @return
     */
	public static double roundToScale(int x , double y) {
		try {
			// new BigDecimal(double) keeps the exact binary value, so a double written as 2.675
			// (really slightly less) rounds to 2.67 at scale 2.
			BigDecimal bigDecimal = new BigDecimal(y)
			.setScale(x, BigDecimal.ROUND_HALF_UP);
			return bigDecimal.doubleValue();
		} catch (Exception e) {
			e.printStackTrace();
			// Values BigDecimal cannot hold, such as NaN or infinity, throw and give 0 here.
			return 0;

		}
	}

    /**
     * data 2 字节
     * bytesToUnsignedShort
     * @param data
     * @return
     */
    public static int bytesToUnsignedShortBe(byte[] data) {
		// & binds tighter than |, so this is the high byte then the low byte: {0x12, 0x34} gives
		// 0x1234 (4660). There is no null or length check.
		return (data[0] << 8) & 0xFF00 | (data[1]) & 0xFF;
	}

    /**
     * bytesToUnsignedShortLe
     * @param bytes
     * @return
     */
    public static int bytesToUnsignedShortLe(byte[] bytes) {
        int result = 0;
        // Null or shorter input gives 0; only bytes 0 and 1 are read, low byte first: {0x34, 0x12}
        // gives 0x1234.
        if (bytes != null && bytes.length>=2) {
            result = (bytes[0] & 0xFF) | ((bytes[1] << 8) & 0xFF00); // | 表示安位或
        }
        return result;
    }

	/**
	 * encodeFloatTwoBytes
	 * @param floatNumber
	 * @return 2 字节
	 */
	public static byte[] encodeFloatTwoBytes(float floatNumber){		   
		float number = (float)ByteUtils.roundToScale(2, floatNumber);
		// The hundredths form the 12-bit base: the low 8 bits go in the first byte and the upper
		// 4 bits join 0xE0 in the second. Example: 1.5 gives 150, stored as 0x96; with high byte
		// 0xE0, the little-endian short 0xE096 decodes to 150 × 10^-2.
		int v1 = (int)(number*100);
		byte lowPrecision = (byte) (v1&0xff);
		// Only hundredth counts up to 4095 (values up to 40.95) fit in the 12-bit base; higher
		// bits are masked away.
		byte highPrecision = (byte) (0xe0 | ((v1 >> 8) & 0x0f));
		byte[] bytes = new byte[2];
		bytes[0] = lowPrecision;
		bytes[1] = highPrecision;
		return bytes;

	}

    /**
     * encodeFloatFourBytes
     * @param floatNumber
     * @return data * 1000 / 10, 最高字节为0xFE; 4字节
     */
    public static byte[] encodeFloatFourBytes(float floatNumber) {
        float number = (float) ByteUtils.roundToScale(2, floatNumber);
        // Multiplying by 1000 then dividing by 10 gives the count of hundredths, written
        // little-endian: 1.5 gives 150, so {0x96, 0, 0, ...}.
        byte[] bytes = ByteUtils.intToBytes((int) (number * 1000) / 10, ByteOrder.LITTLE_ENDIAN);
        // Overwriting the top byte sets exponent nibble 0xE (14, meaning 10^-2) for
        // decodeIntToFloat: the little-endian int 0xFE000096 decodes to 1.5. Values needing more
        // than 24 bits lose their top byte here.
        bytes[3] = (byte) 0xFE;
        return bytes;
    }

    /**
     * intToBytes
     * @param data
     * @param byteOrder
     * @return
     */
    public static byte[] intToBytes(int data, ByteOrder byteOrder) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        // asIntBuffer takes the buffer's current order, so the order must be set before the view
        // is made.
        bb.order(byteOrder);
        bb.asIntBuffer().put(data);
        // The view writes through to the backing array, so all four bytes come back.
        return bb.array();
    }

    /**
     * bytesToShort
     * @param data
     * @param byteOrder
     * @return
     */
    public static short bytesToShort(byte[] data, ByteOrder byteOrder) {
        if (data == null || data.length ==0) {
            // Null or empty gives 0; non-empty input shorter than two bytes throws
            // BufferUnderflowException, and bytes past the second are ignored.
            return 0;
        }
        return ByteBuffer.wrap(data).order(byteOrder).getShort();
    }

    /**
     * bytesToInt
     * @param data
     * @param byteOrder
     * @return
     */
    public static int bytesToInt(byte[] data, ByteOrder byteOrder) {
        if (data == null || data.length == 0) {
            // Same rules as bytesToShort but for four bytes.
            return 0;
        }
        return ByteBuffer.wrap(data).order(byteOrder).getInt();
    }

    /**
     * shortToBytes
     * @param data
     * @param byteOrder
     * @return
     */
    public static byte[] shortToBytes(short data, ByteOrder byteOrder){
        ByteBuffer byteBuffer = ByteBuffer.allocate(2).order(byteOrder);
        byteBuffer.putShort(data);
        // After putShort the position is 2, so the copy always holds both bytes.
        return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
    }

    /**
     * short的高4位为10的乘方因子的指数部分，低12位为底数。
     假设高4位表示的十进制值为n,则10的指数为n-16
     如1110转10进制值为14，则14-16=-2，表示要在底数上乘以10的-2次方，也即除以100
     * @param value
     * @return
     */
    public static float decodeShortToFloat(short value) {
        ByteBuffer b = ByteBuffer.allocate(2);
        // Big-endian order puts the exponent nibble in array[0]. Example: 0xD0C8 has nibble 13,
        // giving 10^-3, and base 0x0C8 = 200, so the result is 0.2.
        b.order(ByteOrder.BIG_ENDIAN);
        b.asShortBuffer().put(value);
        byte[] array = b.array();
        int first = ByteUtils.toUnsignedInt(array[0]);
        int base = ((first & 0x0F) << 8) + ByteUtils.toUnsignedInt(array[1]);
        // The nibble ranges 0 to 15, so the exponent is always between -16 and -1.
        double muti = Math.pow(10, ((first & 0xF0) >> 4) - 16);
        return (float) (base*muti);
    }


    /**
     * int的最高字节的低4位为10的乘方因子的指数部分，后24位为底数。
     假设该4位表示的十进制值为n,则10的指数为n-16
     结果为 底数 * 10^(n-16)
     * @param value
     * @return
     */
    public static float decodeIntToFloat(int value){
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.BIG_ENDIAN);
        b.asIntBuffer().put(value);
        byte[] array = b.array();
        // Only the low nibble of the top byte counts; its high nibble (0xF in 0xFE from
        // encodeFloatFourBytes) is ignored.
        int first = ByteUtils.toUnsignedInt(array[0]);

        // The lower three bytes form an unsigned 24-bit base, so the result is never negative.
        int base = ((ByteUtils.toUnsignedInt(array[1])<<16))
                +((ByteUtils.toUnsignedInt(array[2])<<8))
                + ByteUtils.toUnsignedInt(array[3]);
        double muti = Math.pow(10, (first&0x0F) - 16);
        return (float) (base*muti);
    }

    public static int sumUnsignedBytes(byte[] source){
        // Empty arrays give 0. Bytes are added unsigned, so {0xFF, 0x01} gives 256, not 0.
        if(source.length<=0){
            return  0;
        }
        int sum =0;
        for(int i=0;i<source.length;i++){
            sum+=toUnsignedInt(source[i]);
        }
        return  sum;
    }

    private static void buildCrc32Table(long[] table) {
        // Each of the 256 entries is its byte value shifted right eight times, XORing the
        // reflected polynomial 0xEDB88320 whenever a 1 bit drops out. The caller supplies an array
        // of at least 256 slots.
        for (int i = 0; i < 256; i++) {
            long thisValue = i;
            for (int j = 0; j < 8; j++) {
                if ((thisValue & 1) == 1) {
                    thisValue = 0xedb88320L ^ (thisValue >> 1);
                } else {
                    thisValue = (thisValue >> 1);
                }
            }
            table[i] = thisValue;
        }
    }

    public static long crc32(byte[] bytes) {
        // The table is rebuilt on every call, since nothing is cached between calls.
        long[] crc32Table = new long[256];
        buildCrc32Table(crc32Table);
        // The register starts at 0 and is returned as-is with no final inversion, so an empty
        // array gives 0.
        long crc32 = 0;
        for (int thisByte : bytes) {
            // thisByte is sign-extended to an int, but the & 0xFF keeps only its low eight bits
            // for the table index; the right shift keeps the value below 2^32.
            crc32 = (crc32Table[(int) ((crc32 ^ thisByte) & 0xFF)]) ^ (crc32 >> 8);
        }
        return crc32;
    }

    /**
     * floatToScaledHex
     * @param d
     * @return
     */
    private static String floatToScaledHex(float d){
          // Scales by 10 once per decimal digit, then truncates to an int: 12.25 has two decimals,
          // giving 1225 and "4c9". Negative values give eight-digit two's-complement hex.
          int count = countDecimalPlaces(d);

        for (int i = 0; i < count; i++) {
              d *= 10.0;
          }
          return Integer.toHexString((int) d);
      }

    /**
     * countDecimalPlaces
     * @param d
     * @return
     */
    private static int countDecimalPlaces(float d) {
        // Float.toString always writes at least one decimal, so 3.0 counts as 1 and 12.25 as 2.
        String str = String.valueOf(d);
        if (str.contains(".")) {
            return str.length() - str.indexOf(".") - 1;
        }
        return 0;
    }

    /**
     * indexOfDecimalPoint
     * @param d
     * @return
     */
    private static int indexOfDecimalPoint(float d) {
        // Counts the characters before the point, a minus sign included: "12.25" gives 2 and
        // "-1.5" gives 2.
        String str = String.valueOf(d);
        if (str.contains(".")) {
            return str.indexOf(".");
        }
        return 0;
    }

    /**
     * roundHalfUp
     * @param d
     * @param places
     * @return
     */
    private static float roundHalfUp(float d, int places) {
        // places is cut by the digits before the point, so the 6 passed by floatToHex limits the
        // total digits: 12.3456789 has index 2, scale 4, giving 12.3457.
        BigDecimal bd = new BigDecimal(d);
        places = places - indexOfDecimalPoint(d);
        BigDecimal rounded = bd.setScale(places, RoundingMode.HALF_UP);
        return rounded.floatValue();
    }
    
    /**
     * hexDigitValue
     * @param ch
     * @param index
     * @return
     */
    private static int hexDigitValue(final char ch, final int index){
        // Character.digit returns -1 for non-hex characters, which becomes the exception with its
        // index below.
        final int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new RuntimeException("Illegal hexadecimal character " + ch + " at index " + index);
        }
        return digit;
    }

    /**
     * data 2字节
     * @param data
     * @return
     */
    public static int readLittleEndianShort(byte[] data) {
        // Low byte first, like bytesToUnsignedShortLe, but with no null or length check, so arrays
        // shorter than two throw.
        int value =0;
        value |= data[0] & 0xFF;
        value |= (data[1] << 8) & 0xFF00;
        return value;
    }

    /**
     * percentOf
     * @param partValue
     * @param totalValue
     * @return
     */
    public static double percentOf(int partValue, int totalValue) {
        try {
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(0);
            // The division is in float: (1, 3) gives about 33.333332. totalValue 0 gives Infinity
            // (or NaN for 0/0) rather than an exception.
            return (1.0f * partValue / totalValue) * 100;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * splitByLength
     * @param data
     * @param splitLength
     * @return
     */
    public static List<String> splitByLength(String data, int splitLength) {
        // Null or empty input gives null.
        if (data == null || data.length() <= 0) {
            return null;
        }
        // The capacity is the ceiling of length / splitLength: "AABBC" by 2 needs 3 pieces, "AA",
        // "BB" and "C".
        List<String> result = new ArrayList<String>(
                (data.length() + splitLength - 1) / splitLength);

        for (int start = 0; start < data.length(); start += splitLength) {
            result.add(data.substring(start, Math.min(data.length(), start + splitLength)));
        }
        return result;
    }

    /**
     * formatMacAddress
     * @param data
     * @return
     */
    public static String formatMacAddress(String data) {
        if (data == null || data.length() <= 0) {
            return data;
        }

        // Text that already has colons comes back unchanged, not uppercased.
        if (data.contains(":")) {
            return data;
        }
        List<String> result = ByteUtils.splitByLength(data, 2);
        if (result == null) {
            return data;
        }
        int total = result.size();
        StringBuffer sb = new StringBuffer();

        for (String str : result) {
            sb.append(str);
            // total counts down the pieces left, so no colon follows the last pair: "aabbccddeeff"
            // gives "AA:BB:CC:DD:EE:FF".
            if (total > 1) {
                sb.append(":");
                total--;
            }
        }
        return sb.toString().toUpperCase();
    }

    /**
     * crc32BytesWithOrder
     * @param b
     * @param order
     * @return
     */
    public static byte[] crc32BytesWithOrder(byte[] b, ByteOrder order) {
    	long crc32Long = ByteUtils.crc32(b);
    	ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(order);
		// The CRC fits in 32 bits, so the int cast keeps all of it; big-endian order matches
		// crc32HexBytes.
		byteBuffer.putInt((int) crc32Long);
		return byteBuffer.array();
	}

    /**
     * 将字符串转换为以'\0'结尾的字节
     * @param string
     * @return 字节数组
     */
	public static byte[] stringToNullTerminatedBytes(String string) {
		if (string == null || string.length() < 0) {
			return null;
		}
		try {
			// The NUL char encodes to one zero byte, so "AB" gives {0x41, 0x42, 0x00} in the
			// platform default charset.
			string+="\0";
			return string.getBytes();

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

    public static int parseLeadingThreeDigits(String target) {
        if (target == null || target.length() == 0) {
            return 0;
        }
        try {
            byte[] bytes = target.getBytes(Charset.forName("UTF-8"));
            // Exactly the first three UTF-8 bytes are parsed: "123abc" gives 123.
            if (bytes.length < 3) {
                return 0;
            }
            byte[] bytesInt = new byte[3];
            System.arraycopy(bytes, 0, bytesInt, 0, bytesInt.length);
            int leadingAsciiChar = ByteUtils.toUnsignedInt(bytesInt[0]);
            // Only characters above '9' are rejected here; '-' and '+' pass, so "-12" parses to
            // -12. Other non-digits make parseInt throw, which the catch turns into 0.
            if (leadingAsciiChar > 0x39) {
                return 0;
            }
            return Integer.parseInt(new String(bytesInt, "UTF-8"), 10);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * hexStringToBytesPadded
     * @param args
     * @return
     */
    public static byte[] hexStringToBytesPadded(String args) {
        // Odd lengths get a leading zero: "abc" becomes "0abc", giving {0x0A, 0xBC}. Invalid
        // digits make parseInt throw; nothing catches it.
        if(args.length()%2!=0){
            args="0"+args;
        }

        byte[] val = new byte[args.length() / 2];
        for(int i=0;i<args.length();i=i+2)
        {
            val[i/2]=(byte) Integer.parseInt(args.substring(i, i+2), 16);
        }
        return val;
    }

    /**
     * bytesToLowerHex
     * @param arr
     * @return
     */
    public static String bytesToLowerHex(byte[] arr) {
        StringBuilder stringBuilder = new StringBuilder();
        // Lowercase hex with zero padding; unlike bytesToHexString, a null array throws.
        for (byte one : arr) {
            String intVal = Integer.toHexString(one & 0xFF);
            if(intVal.length()==1){
            	stringBuilder.append("0");
            }
            stringBuilder.append(intVal);
        }
        return stringBuilder.toString();
    }

	/**
	 * stringToFixedBytes
	 * @param string
	 * @param bytesLength
	 * @return
	 */
	public static byte[] stringToFixedBytes(String string, int bytesLength) {
		if (string == null || string.length() < 0) {
			return null;
		}
		try {

			// The padding character is the digit '0' (byte 0x30), not a zero byte: ("AB", 4) gives
			// {0x41, 0x42, 0x30, 0x30}.
			String fixedString = padStringRight(string, bytesLength, '0');
			byte[] stringBytes = fixedString.getBytes();
			// Input longer than bytesLength, or multi-byte characters, give more bytes than
			// needed; setting the position to bytesLength and copying up to it keeps only the
			// first bytesLength, so "ABCDEF" at 4 gives "ABCD".
			if (stringBytes.length > bytesLength) {
				ByteBuffer byteBuffer = ByteBuffer.wrap(stringBytes);
				byteBuffer.position(bytesLength);
				return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
			} else {
				// The bytes are put into a zeroed buffer of exactly bytesLength.
				ByteBuffer byteBuffer = ByteBuffer.allocate(bytesLength);
				byteBuffer.put(stringBytes);
				return byteBuffer.array();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 右侧补齐
	 * padStringRight
	 * @param value
	 * @param fixLength
	 * @param paddingChar
	 * @return
	 */
	private static String padStringRight(String value, int fixLength, char paddingChar) {
		// Adds one padding character per recursive call, so the recursion depth equals the padding
		// count; longer values come back unchanged.
		if (fixLength > value.length()) {
			return padStringRight(value + paddingChar, fixLength, paddingChar);
		}
		return value;
	}
	
	/**
	 * 将多个字节数组合并成一个byte数组
	 * @param byteList
	 * @return
	 */
	public static byte[] concatByteArrays(List<byte[]> byteList){
		int totalBytesLength = 0;
		int activeIndex = 0;
		// The first pass adds up the lengths so the result can be sized once; the second copies
		// each array in list order at a running offset. An empty list gives an empty array.
		for (int i = 0; i < byteList.size(); i++) {
			totalBytesLength += byteList.get(i).length;	
		}
		byte[] newData = new byte[totalBytesLength];
		  for (int i = 0; i < byteList.size(); i++) {
			System.arraycopy(byteList.get(i), 0, newData, activeIndex, byteList
					.get(i).length);
			activeIndex += byteList.get(i).length;
		  } 
		return newData;
	}

	// Names used by callers for the methods above.

	public static int toUnsigned(byte b) {
		return toUnsignedInt(b);
	}

	public static int toUnsigned(short n) {
		return toUnsignedShort(n);
	}

	public static int unsigned(byte b) {
		return toUnsignedInt(b);
	}

	public static int unsigned(short n) {
		return toUnsignedShort(n);
	}

	public static int byteToInt(byte b) {
		return toUnsignedInt(b);
	}

	public static int unsignedByte(byte b) {
		return toUnsignedInt(b);
	}

	/**
	 * Overload of the byte version for shorts: (short) -1 gives 65535.
	 */
	public static int toUnsignedInt(short n) {
		return toUnsignedShort(n);
	}

	/**
	 * Two bytes, little-endian (the BLE byte order), as an unsigned value.
	 */
	public static int toUnsignedShort(byte[] bytes) {
		return bytesToUnsignedShortLe(bytes);
	}

	public static String toHexString(byte[] b) {
		return bytesToHexString(b);
	}

	/**
	 * Plain upper-case hex, two characters a byte; it is read back by decodeHex.
	 */
	public static String byte2hexString(byte[] b) {
		return bytesToHexString(b);
	}

	public static String bytesToHex(byte[] b) {
		return bytesToHexString(b);
	}

	public static byte[] hexToBytes(String hexString) {
		return hexStringToBytes(hexString);
	}

	public static byte[] decodeHex(char[] hexChars) {
		return hexCharsToBytes(hexChars);
	}

	public static String floatToHexString(float d) {
		return floatToHex(d);
	}

	public static byte[] toBytes(String string) {
		return stringToBytes(string);
	}

	public static ArrayList<byte[]> splitBytes(byte[] source, int chunkSize) {
		return splitIntoChunks(source, chunkSize);
	}

	public static ArrayList<byte[]> splitFrames(byte[] source, int chunkSize) {
		return splitIntoChunks(source, chunkSize);
	}

	/**
	 * The arrays joined in argument order.
	 */
	public static byte[] byteMerger(byte[]... arrays) {
		// With no arguments this gives an empty array.
		return concatByteArrays(Arrays.asList(arrays));
	}

	/**
	 * A copy of the bytes in reverse order, e.g. a big-endian CRC turned little-endian.
	 */
	public static byte[] reverse(byte[] bytes) {
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Index i takes the element i places from the end, so {01, 02, 03} becomes {03, 02,
			// 01}.
			result[i] = bytes[bytes.length - 1 - i];
		}
		return result;
	}

	/**
	 * A hex string with its byte pairs in reverse order, e.g. "00001A2B" becomes "2B1A0000".
	 */
	public static String toLittleString(String hex) {
		StringBuilder sb = new StringBuilder();
		// Walks two-character pairs from the end; with odd length the first character is left out,
		// so "ABC" gives "BC".
		for (int i = hex.length(); i >= 2; i -= 2) {
			sb.append(hex, i - 2, i);
		}
		return sb.toString();
	}

	/**
	 * Up to eight bytes, big-endian and unsigned, as a long; e.g. 4 bytes of UTC seconds.
	 */
	public static long bytesToLong(byte[] bytes) {
		long value = 0;
		for (byte b : bytes) {
			// Each byte shifts the total left by 8: {0x01, 0x00} gives 256. With more than eight
			// bytes the earliest ones are shifted out.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * The bytes unchanged, in a new array.
	 */
	public static byte[] copy(byte[] bytes) {
		// A null array throws rather than giving null.
		return Arrays.copyOf(bytes, bytes.length);
	}
}
