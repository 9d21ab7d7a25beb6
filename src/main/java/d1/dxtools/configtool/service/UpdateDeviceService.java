/*
 * Drives a device over a serial port with jSerialComm: one shared instance lists ports, opens one
 * with chosen line settings, then swaps framed commands with it. sendHexData sends 55 AA, a
 * command byte, a two-byte little-endian payload length, the hex payload and an XOR checksum byte,
 * and receiveTLV waits for a reply that starts with 55 AA and returns the whole frame as uppercase
 * hex. getSerialPorts must run before start, and start before any send, because the send methods
 * use the port that start stored. Install progress and the connect result also go out through
 * EventService.
 */
package d1.dxtools.configtool.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fazecast.jSerialComm.SerialPort;

import d1.dxtools.configtool.util.Constant;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDeviceService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private volatile static UpdateDeviceService instance;
    /**
     * Ports found by the last getSerialPorts call. start searches only this list, so it cannot
     * work until getSerialPorts has run.
     */
    private List<SerialPort> serialPorts;
    /**
     * The port opened by start and used by every send and receive method. end resets it to null
     * only after a successful close.
     */
    private SerialPort serialPort;
    private final int connectCount = 100;
    private final int connectCountTotal = 15000;

    // 私有构造器
    private UpdateDeviceService() {
    }

    // 双重检查锁定单例模式
    public static UpdateDeviceService getInstance() {
        if (instance == null) {
            synchronized (UpdateDeviceService.class) {
                if (instance == null) {
                    instance = new UpdateDeviceService();
                }
            }
        }
        return instance;
    }

    /**
     * Asks jSerialComm for the ports present now, keeps the objects for start, and returns only
     * their system names.
     */
    public List<String> getSerialPorts() {
        SerialPort[] ports = SerialPort.getCommPorts();
        List<SerialPort> portList = Arrays.stream(ports).collect(Collectors.toList());
        serialPorts = portList;
        return portList.stream().map(SerialPort::getSystemPortName).collect(Collectors.toList());
    }

    public int getConnectCountTotal() {
        return 20000;
    }

    /**
     * 串口打开端口
     */
    public void start(String serialPortName, Integer baudRate, Integer dataBit, Integer stopBit, String checkBit) throws Exception {
        logger.info("串口--打开端口--start");
        // Matches on the system name returned by getSerialPorts. An unknown name only logs and
        // returns, without an exception.
        Optional<SerialPort> serialPortOpt = serialPorts.stream().filter(t -> t.getSystemPortName().equals(serialPortName)).findFirst();
        if (!serialPortOpt.isPresent()) {
            logger.info("无效的端口");
            return;
        }
        // A port opened earlier under another object (another port, or the same one before the
        // list was refreshed) is closed first, so its handle is not left open.
        if (serialPort != null && serialPort != serialPortOpt.get()) {
            end();
        }
        this.serialPort = serialPortOpt.get();

        // 端口已打开时直接返回
        if (!serialPort.isOpen()) {
            // 打开端口
            if (!serialPort.openPort()) {
                logger.info("串口--打开端口--fail");
                throw new Exception("串口打开端口失败");
            }
        } else {
            // When the port is already open the line settings are not applied again, so new baud
            // or parity values need end and then start.
            return;
        }
        int checkBitInteger;
        // Parity letters map to jSerialComm values: O gives odd (1), E gives even (2), and any
        // other letter gives none (0).
        switch (checkBit) {
            case "O":
                checkBitInteger = 1;
                break;
            case "E":
                checkBitInteger = 2;
                break;
            default:
                checkBitInteger = 0;
                break;
        }
        // 设置端口参数
        serialPort.setComPortParameters(baudRate, dataBit, stopBit, checkBitInteger);
    }

    public void end() throws Exception {
        logger.info("串口--关闭端口--start");
        // Does nothing when no port is open, and serialPort then keeps its value. A failed close
        // keeps the reference and throws.
        if (serialPort != null && serialPort.isOpen()) {
            if (serialPort.closePort()) {
                serialPort = null;
            } else {
                logger.info("串口--关闭端口--fail");
                throw new Exception("串口关闭端口失败");
            }
        }
    }

    public void verify() throws Exception {

        // Guard run before any framed command goes out; the message text comes from
        // Constant.bundle.
        if (serialPort != null && serialPort.isOpen()) {

        } else {
            throw new Exception(Constant.bundle.getString("updateDevice.com.send.openNot"));
        }
    }

    /**
     * Handshake in plain text, not a frame: it writes safe_mode and a newline, waits 200 ms, then
     * does one read of up to 1024 bytes. It succeeds only if those bytes contain safe_mode, and
     * then fires the connect-result event. It does not call verify, so the port must already be
     * open.
     */
    public boolean sendConnect() throws Exception {
        // 发送数据
        serialPort.getOutputStream().write("safe_mode\n".getBytes());
        serialPort.getOutputStream().flush();
        Thread.sleep(200);
        byte[] readBuffer = new byte[1024];
        int numRead = serialPort.getInputStream().read(readBuffer);
        if (numRead <= 0)
            return false;
        String receivedData = new String(readBuffer, 0, numRead);
        if (!StringUtils.isEmpty(receivedData) && receivedData.contains("safe_mode")) {
            EventService.getInstance().fire(Constant.UPDATE_DEVICE_COM_CONNECT_RESULT_REFRESH, "");
            return true;
        }
        return false;
    }

    /**
     * Checks that a port is open and the path is not empty, then loads the whole file into memory
     * for sendUpdate. Any read error becomes one localized message.
     */
    public byte[] verifyInstall(String filePath) throws Exception {
        verify();
        if (StringUtils.isEmpty(filePath)) {
            throw new Exception(Constant.bundle.getString("updateDevice.com.file.null"));
        }
        try {
            return Files.readAllBytes(Paths.get(filePath));
        } catch (Exception e) {
            throw new Exception(Constant.bundle.getString("updateDevice.com.file.empty"));
        }
    }

    public String sendGetInfo() throws Exception {
        verify();
        String sendResult50 = sendHexData("50", "");
        // The reply is accepted only if it echoes command 50 with 00 in its fourth byte.
        if (!StringUtils.isEmpty(sendResult50) && sendResult50.startsWith("55AA5000")) {
            // Skips the six header bytes (12 hex digits) and drops the checksum byte (the last 2
            // digits), leaving the payload. The payload is read as UTF-8 JSON and returned
            // pretty-printed.
            String content = sendResult50.substring(12, sendResult50.length() - 2);
            String sContent = new String(hexStrToHexBytes(content), StandardCharsets.UTF_8);
            // 解析JSON字符串为JSONObject对象
            JSONObject data = JSONObject.parseObject(sContent);
            return JSON.toJSONString(data, SerializerFeature.PrettyFormat);
        } else {
            throw new Exception("50 cmd received error");
        }
    }

    public boolean sendSetMode(JSONObject object) throws Exception {
        verify();
        // The JSON text is sent as its UTF-8 bytes in hex. The method can only return true,
        // because any other reply throws.
        String sendResult5B = sendHexData("5B", bytesToHexStr(object.toJSONString().getBytes(StandardCharsets.UTF_8)));
        if (!StringUtils.isEmpty(sendResult5B) && sendResult5B.startsWith("55AA5B00")) {
            return true;
        } else {
            throw new Exception("5B cmd received error");
        }
    }

    /**
     * Runs the install as a fixed sequence: 54 announces the file length, 58 sends the data in
     * chunks, then 56 and 57 each carry one 00 byte. Each step must get its exact expected reply,
     * or the method throws and the later steps are not sent.
     */
    public void sendUpdate(byte[] fileBytes) throws Exception {
        // 文件长度转为16进制字符串
        String fileLengthHexStr = bytesLengthToHexStr(fileBytes);
        // 54 指令
        String sendResult54 = sendHexData("54", fileLengthHexStr);
        // Each expected reply is a seven-byte frame: the echoed command, then 00 00 00, then the
        // checksum. Here 55^AA^54 gives AB.
        if (!"55AA54000000AB".equals(sendResult54)) {
            throw new Exception("54 cmd received error");
        }
        // 58 指令
        int packageSize = 2048;
        // 转为16进制字符串
        String fileString = bytesToHexStr(fileBytes);
        // Steps of 2048 hex digits send 1024 bytes per 58 frame, and the last chunk may be
        // shorter. A hex string always has even length, so no chunk splits a byte.
        for (int start = 0; start < fileString.length(); start += packageSize) {
            int end = Math.min(start + packageSize, fileString.length());
            String substring = fileString.substring(start, end);
            String sendResult58 = sendHexData("58", substring);
            if (!"55AA58000000A7".equals(sendResult58)) {
                throw new Exception("58 cmd received error");
            } else {
                // Progress is taken from the chunk's start, so it stays below 1. For 5000 hex
                // digits the values are 0, about 0.41 and about 0.82.
                double progress = (double) start / fileString.length();
                EventService.getInstance().fire(Constant.UPDATE_DEVICE_COM_INSTALL_PROGRESS_REFRESH, progress);
            }
        }
        // 56指令
        String sendResult56 = sendHexData("56", "00");
        if (!"55AA56000000A9".equals(sendResult56)) {
            throw new Exception("56 cmd received error");
        }
        // 57指令
        String sendResult57 = sendHexData("57", "00");
        if (!"55AA57000000A8".equals(sendResult57)) {
            throw new Exception("57 cmd received error");
        }
    }

    /**
     * 发送hex数据
     *
     * @param cmd     指令
     * @param content 16进制内容
     * @return 收到的应答
     */
    private String sendHexData(String cmd, String content) throws Exception {
        // Builds 55 AA, the command, the payload length and the payload, then appends the XOR of
        // all those bytes. Command 50 with no payload gives 55AA500000 followed by AF (55^AA^50).
        // The reply is then awaited for up to 1000 ms.
        verify();
        // content is hex, so two digits make one byte; a 1024-byte chunk gives the length field
        // 0004.
        String len = stringLengthToHexStr(content.length() / 2);
        // 例如 55AA50 0000
        String cmdHex = "55AA" + cmd + len + content;
        logger.info("串口发送Hex数据--数据：{}", cmdHex);
        byte[] byteHex = hexStrToHexBytes(cmdHex);
        byte[] bcc = bytesXorCrc(byteHex);
        byte[] mergedByte = new byte[byteHex.length + bcc.length];
        // 将byteHex复制到mergedByte中
        System.arraycopy(byteHex, 0, mergedByte, 0, byteHex.length);
        // 将校验值复制到mergedByte末尾
        System.arraycopy(bcc, 0, mergedByte, byteHex.length, bcc.length);
        // 发送数据
        serialPort.getOutputStream().write(mergedByte);
        serialPort.getOutputStream().flush();
        return receiveTLV(1000);
    }


    /**
     * 接收TLV数据
     *
     * @param timeoutMillis 超时时间（毫秒）
     * @return 收到的16进制字符串
     * @throws IOException 超时或被中断
     */
    private String receiveTLV(int timeoutMillis) throws IOException {
        // Reads one byte at a time until a whole frame arrives or timeoutMillis has passed since
        // the call. It sleeps 100 ms whenever no byte is waiting, and bytes before a 55 AA header
        // are dropped.
        byte[] readBuffer = new byte[1];
        boolean isHeaderDetected = false;
        int commandLength = 0;
        int bytesRead = 0;
        byte[] tlvBuffer = null;
        long startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime) < timeoutMillis) {
            // 有可读数据时逐字节读取
            if (serialPort.getInputStream().available() > 0) {
                int numRead = serialPort.getInputStream().read(readBuffer);
                if (numRead > 0) {
                    byte currentByte = readBuffer[0];
                    if (!isHeaderDetected) {
                        // 检测帧头现在是 0x55 0xAA
                        if (currentByte == (byte) 0x55) {
                            // The byte after 0x55 is read at once. If it is not 0xAA, both bytes
                            // are dropped and the search goes on with the next byte.
                            numRead = serialPort.getInputStream().read(readBuffer); // 读取下一个字节
                            if (numRead > 0 && readBuffer[0] == (byte) 0xAA) {
                                isHeaderDetected = true;
                                bytesRead = 0; // 重置缓冲区索引
                                // Room for the longest frame: six header bytes, the largest
                                // payload a two-byte length gives, and the checksum.
                                tlvBuffer = new byte[6 + 0xFFFF + 1];
                                tlvBuffer[bytesRead++] = (byte) 0x55;
                                tlvBuffer[bytesRead++] = (byte) 0xAA;
                            }
                        }
                    } else {
                        tlvBuffer[bytesRead++] = currentByte; // 存储命令字节

                        // 检查是否已收到长度字节（帧头之后的第四个字节）
                        if (bytesRead == 6) {
                            // Received frames have six header bytes: 55 AA, the command, one more
                            // byte, then the payload length with its low byte first. For example,
                            // 2C 01 means 300.
                            commandLength = (tlvBuffer[4] & 0xFF) | ((tlvBuffer[5] & 0xFF) << 8);
                        }

                        // 检查是否已收到整个命令（帧头 + 长度 + 校验和）
                        if (bytesRead == (6 + commandLength + 1)) { // 检查校验和字节
                            // Once the header, the payload and the trailing checksum byte are all
                            // in, the frame is copied out and returned as hex, so callers compare
                            // whole frames.
                            byte[] dataField = new byte[7 + commandLength];
                            System.arraycopy(tlvBuffer, 0, dataField, 0, 7 + commandLength);
                            String returnStr = bytesToHexStr(dataField);
                            logger.info("Valid TLV command received:" + returnStr);
                            return returnStr;
                        }
                    }
                }
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interruption into an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("Thread interrupted during read", e);
                }
            }
        }
        // The timeout covers the whole frame, not each byte, so a frame that is still only partly
        // received also ends here.
        throw new IOException("Timed out after " + timeoutMillis + " ms");
    }

    /**
     * 字节转十六进制字符串
     *
     * @param bytes 需要转换的字节
     * @return 返回转换的十六进制字符串
     */
    public String bytesToHexStr(byte[] bytes) {
        // Two uppercase hex digits per byte. Formatter treats a Byte as unsigned here, so -85
        // prints AB. A null array gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                sb.append(String.format("%02X", bytes[i]));
            }
        }
        return sb.toString();
    }

    /**
     * 十六进制String转十六进制byte数组
     * @param hexString 16进制字符串
     * @return byte数组
     */
    private byte[] hexStrToHexBytes(String hexString) {
        // Spaces are removed, and an odd-length string gets a trailing 0, so ABC becomes AB C0. A
        // non-hex digit makes Integer.parseInt throw.
        hexString = hexString.replace(" ", "");
        if (hexString.length() % 2 != 0) {
            hexString += "0";
        }
        byte[] hexBytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexBytes.length; i++) {
            hexBytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return hexBytes;
    }

    /**
     * 校验异或
     *
     * @param bytes 需要校验的字节数
     * @return 异或校验值
     */
    private byte[] bytesXorCrc(byte[] bytes) {
        // The checksum byte is the XOR of every byte. The array needs at least one element, and
        // sendHexData always passes at least five.
        byte[] crc = new byte[1];
        crc[0] = bytes[0];
        for (int i = 1; i < bytes.length; i++) {
            crc[0] ^= bytes[i];
        }
        return crc;
    }

    /**
     * @param length 需要转换长度
     * @return 返回转换好的2个字节
     */
    private String stringLengthToHexStr(int length) {
        byte[] bytes = new byte[2];
        // Two bytes, low byte first: 300 (0x012C) becomes 2C01. Lengths above 0xFFFF keep only
        // their low 16 bits.
        bytes[0] = (byte) (length & 0xFF); // 低字节
        bytes[1] = (byte) ((length >> 8) & 0xFF); // 高字节
        return String.format("%02X%02X", bytes[0], bytes[1]);
    }

    /**
     * 将字节数组的长度转换为小端模式的十六进制字符串。
     *
     * @param input 输入字节数组
     * @return 长度的十六进制字符串
     */
    private String bytesLengthToHexStr(byte[] input) {
        
        int length = input.length;
        int byteCount = 0;
        
        // Picks the smallest byte count that holds the length, so an empty array still gives one
        // byte, 00.
        if (length <= 0xFF) {
            byteCount = 1;
        } else if (length <= 0xFFFF) {
            byteCount = 2;
        } else if (length <= 0xFFFFFF) {
            byteCount = 3;
        } else {
            byteCount = 4;
        }
        // 创建一个字节数组来存储长度的字节表示
        byte[] lengthBytes = new byte[byteCount];
        
        for (int i = 0; i < byteCount; i++) {
            lengthBytes[i] = (byte) ((length >> (8 * i)) & 0xFF);
        }
        
        // 将字节数组转换为十六进制字符串
        StringBuilder hexString = new StringBuilder();
        for (byte b : lengthBytes) {
            hexString.append(String.format("%02X", b));
        }

        return hexString.toString();
    }

}
