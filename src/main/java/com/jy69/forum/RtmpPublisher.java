package com.jy69.forum;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 纯 Java RTMP 推流客户端。
 * 支持标准 RTMP 握手 + FLV 封装 + AMF0 命令。
 *
 * 用法：
 *   RtmpPublisher rtmp = new RtmpPublisher("rtmp://stream.example:1935/live/mystream");
 *   if (rtmp.connect()) {
 *       rtmp.sendVideoConfig(sps, pps);
 *       rtmp.sendAudioConfig(asc);
 *       rtmp.sendVideoFrame(data, isKeyFrame, timestamp);
 *       rtmp.sendAudioFrame(data, timestamp);
 *       rtmp.close();
 *   }
 */
public class RtmpPublisher implements Closeable {

    private static final String TAG = "RtmpPublisher";

    // RTMP 命令 chunk stream ID
    private static final int CSID_COMMAND = 3;
    /**
     * Every chunk stream ID used here is below 64, so the basic header is always one byte.
     */
    private static final int CSID_VIDEO = 6;
    private static final int CSID_AUDIO = 7;
    /** The chunk size announced at connect; longer messages are split into chunks of this size. */
    private static final int CHUNK_SIZE = 4096;

    private final String host;
    private final int port;
    private final String app;
    private final String streamName;
    private final String url;

    private Socket socket;
    private OutputStream out;
    private InputStream in;
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicBoolean publishing = new AtomicBoolean(false);
    private final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
    private Thread sendThread;

    private int streamId = 0;       // createStream 返回的 ID
    private int inChunkSize = 128;  // the server's chunk size, until it sends Set Chunk Size
    /** The last message length and type read on each chunk stream, for headers of format 1 to 3. */
    private final Map<Integer, int[]> inHeaders = new HashMap<>();
    /**
     * -1 means unset. The first audio or video frame sets it, so both tracks share one base.
     */
    private int baseTimestamp = -1; // 第一个帧的时间戳（基准）

    public RtmpPublisher(String rtmpUrl) {
        this.url = rtmpUrl;
        // 解析 URL
        int[] parsed = parseUrl(rtmpUrl);
        this.host = rtmpUrl.substring(parsed[0], parsed[1]);
        this.port = parsed[2];
        this.app = rtmpUrl.substring(parsed[3], parsed[4]);
        this.streamName = rtmpUrl.substring(parsed[5]);
        Log.d(TAG, "Parsed: host=" + host + " port=" + port + " app=" + app + " stream=" + streamName);
    }

    /**
     * 解析 rtmp://host:port/app/streamName
     * @return [hostStart, hostEnd, port, appStart, appEnd, streamStart]
     */
    private static int[] parseUrl(String url) {
        // 去掉 rtmp:// 前缀
        int pos = "rtmp://".length();
        int hostStart = pos;
        int colon = url.indexOf(':', pos);
        int slash = url.indexOf('/', pos);
        String hostPart;
        int portVal;
        if (colon > 0 && colon < slash) {
            hostPart = url.substring(hostStart, colon);
            // A non-numeric port throws NumberFormatException out of the constructor.
            portVal = Integer.parseInt(url.substring(colon + 1, slash));
        } else {
            hostPart = url.substring(hostStart, slash);
            portVal = 1935;
        }
        pos = slash + 1;
        // app/streamname
        int lastSlash = url.lastIndexOf('/');
        // appStart 到 appEnd
        return new int[]{hostStart, hostStart + hostPart.length(), portVal, pos, lastSlash, lastSlash + 1};
    }

    /**
     * 连接并握手发布流。
     * @return true 成功
     */
    public boolean connect() {
        try {
            socket = new Socket(host, port);
            // Disables Nagle so small frame chunks go out without delay.
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            out = socket.getOutputStream();
            in = socket.getInputStream();
            Log.i(TAG, "TCP connected to " + host + ":" + port);

            // 标准 RTMP 握手
            if (!handshake()) {
                Log.e(TAG, "Handshake failed");
                return false;
            }
            Log.i(TAG, "Handshake OK");

            // 发送 connect 命令
            if (!connectStream()) {
                Log.e(TAG, "connectStream failed");
                return false;
            }
            Log.i(TAG, "Stream connected, ready to publish");
            // This is set only after connect, createStream and publish have all replied. Until
            // then the send methods drop data.
            connected.set(true);

            // 启动发送线程
            startSendThread();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Connection failed: " + e.getMessage());
            close();
            return false;
        }
    }

    // --- RTMP 握手 ---

    private boolean handshake() throws IOException {
        SecureRandom random = new SecureRandom();

        // === C0 + C1 ===
        out.write(0x03); // RTMP 版本

        // C1 is 1536 bytes: a 4-byte time, 4 zero bytes, then random fill.
        byte[] c1 = new byte[1536];
        random.nextBytes(c1);
        c1[0] = 0; // timestamp = 0
        c1[1] = 0;
        c1[2] = 0;
        c1[3] = 0;
        c1[4] = 0; // zero
        c1[5] = 0;
        c1[6] = 0;
        c1[7] = 0;
        out.write(c1);
        out.flush();

        // === 读取 S0 + S1 ===
        int s0 = in.read();
        // A version mismatch is only logged, and the handshake continues.
        if (s0 != 0x03) {
            Log.w(TAG, "Unexpected S0 version: " + s0);
        }
        byte[] s1 = new byte[1536];
        readFully(in, s1);

        // === 读取 S2 ===
        byte[] s2 = new byte[1536];
        readFully(in, s2);

        // === 发送 C2 (回显 S1) ===
        out.write(s1);
        out.flush();

        return true;
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until the buffer is full. EOF
     * throws.
     */
    private void readFully(InputStream is, byte[] buf) throws IOException {
        int pos = 0;
        while (pos < buf.length) {
            int n = is.read(buf, pos, buf.length - pos);
            if (n < 0) throw new IOException("EOF during read");
            pos += n;
        }
    }

    // --- connectStream ---

    private boolean connectStream() throws IOException {
        // A new connection starts with the default chunk size and no earlier headers to repeat.
        inChunkSize = 128;
        inHeaders.clear();
        // Set Chunk Size (type 1), since the server reads 128-byte chunks until told otherwise.
        sendRtmpMessage(2, 1, 0, ByteBuffer.allocate(4).putInt(CHUNK_SIZE).array());

        // 1. connect 命令
        byte[] connectCmd = buildConnect();
        // Type 20 is an AMF0 command. connect and createStream use message stream 0.
        sendRtmpMessage(CSID_COMMAND, 20, 0, connectCmd);
        out.flush();

        // 读取并丢弃服务器的控制消息，直到 connect 的应答，以保持流同步
        readReply();

        // 2. createStream
        byte[] createCmd = buildCreateStream();
        sendRtmpMessage(CSID_COMMAND, 20, 0, createCmd);
        out.flush();

        // 读取 createStream 响应获取 streamId
        RtmpMessage result = readReply();
        if (result == null) return false;
        if (result.payload.length >= 8) {
            // The stream ID is taken as the double in the last 8 bytes of the _result payload.
            streamId = (int) amfReadNumber(result.payload, result.payload.length - 8);
        }
        // Falls back to stream 1 when the parsed ID is 0 or negative.
        if (streamId <= 0) streamId = 1;
        Log.i(TAG, "createStream -> streamId=" + streamId);

        // 3. publish
        byte[] publishCmd = buildPublish();
        // publish is addressed to the stream that createStream returned.
        sendRtmpMessage(CSID_COMMAND, 20, streamId, publishCmd);
        out.flush();

        // 读取 publish 响应
        RtmpMessage status = readRtmpMessage();
        if (status == null) return false;
        // Any reply to publish counts as success, because its content is not inspected.
        publishing.set(true);
        return true;
    }

    // --- AMF0 命令构建 ---

    private byte[] buildConnect() {
        // The fixed 512 bytes bound the total length of app, host and the other fields. Overflow
        // throws BufferOverflowException, which is not an IOException.
        ByteBuffer bb = ByteBuffer.allocate(512);
        amfWriteStringValue(bb, "connect");
        amfWriteNumber(bb, 1.0);  // transactionId
        // command object
        bb.put((byte)3); // AMF0 object marker
        amfWriteString(bb, "app");
        amfWriteStringValue(bb, app);
        amfWriteString(bb, "tcUrl");
        // tcUrl = "rtmp://" + host + ":" + port + "/" + app
        String tcUrl = "rtmp://" + host + ":" + port + "/" + app;
        amfWriteStringValue(bb, tcUrl);
        amfWriteString(bb, "type");
        amfWriteStringValue(bb, "nonprivate");
        amfWriteString(bb, "flashVer");
        amfWriteStringValue(bb, "FMLE/3.0 (compatible; FMSc/1.0)");
        amfWriteString(bb, "swfUrl");
        amfWriteStringValue(bb, "");
        amfWriteString(bb, "fpad");
        amfWriteBoolean(bb, false);
        amfWriteString(bb, "capabilities");
        amfWriteNumber(bb, 239.0);
        amfWriteString(bb, "audioCodecs");
        amfWriteNumber(bb, 3575.0);
        amfWriteString(bb, "videoCodecs");
        amfWriteNumber(bb, 252.0);
        amfWriteString(bb, "videoFunction");
        amfWriteNumber(bb, 1.0);
        amfWriteString(bb, ""); // empty = end object
        bb.put((byte)9); // AMF0 end
        // Copies only the bytes actually written, not the whole buffer.
        byte[] result = new byte[bb.position()];
        bb.flip();
        bb.get(result);
        return result;
    }

    private byte[] buildCreateStream() {
        ByteBuffer bb = ByteBuffer.allocate(64);
        amfWriteStringValue(bb, "createStream");
        amfWriteNumber(bb, 2.0);  // transactionId
        bb.put((byte)5); // null
        byte[] result = new byte[bb.position()];
        bb.flip();
        bb.get(result);
        return result;
    }

    private byte[] buildPublish() {
        ByteBuffer bb = ByteBuffer.allocate(256);
        amfWriteStringValue(bb, "publish");
        amfWriteNumber(bb, 3.0);  // transactionId
        bb.put((byte)5); // null
        amfWriteStringValue(bb, streamName);
        amfWriteStringValue(bb, "live");
        byte[] result = new byte[bb.position()];
        bb.flip();
        bb.get(result);
        return result;
    }

    // --- FLV 数据发送 ---

    /**
     * 发送 AVC 序列头（SPS+PPS）
     */
    public void sendVideoConfig(byte[] sps, byte[] pps) {
        if (!connected.get()) return;
        // FLV tag data
        ByteBuffer bb = ByteBuffer.allocate(1024);
        // FLV video tag header
        bb.put((byte)0x17); // 1 = keyframe, 7 = AVC
        bb.put((byte)0x00); // AVC sequence header
        bb.put((byte)0x00); // composition time
        bb.put((byte)0x00);
        bb.put((byte)0x00);
        // AVCDecoderConfigurationRecord
        bb.put((byte)0x01); // version
        // Bytes 1 to 3 of the SPS are read directly, so the SPS must be at least 4 bytes and must
        // not include a start code.
        bb.put(sps[1]);     // profile
        bb.put(sps[2]);     // compatibility
        bb.put(sps[3]);     // level
        bb.put((byte)0xFF); // lengthSizeMinusOne=3
        bb.put((byte)0xE1); // numSPS=1
        // ByteBuffer is big-endian by default, which gives the 2-byte big-endian length the record
        // uses.
        bb.putShort((short)sps.length);
        bb.put(sps);
        bb.put((byte)0x01); // numPPS=1
        bb.putShort((short)pps.length);
        bb.put(pps);

        byte[] data = new byte[bb.position()];
        bb.flip();
        bb.get(data);

        try {
            // The config is written on the caller's thread rather than queued. A failure is only
            // logged.
            sendRtmpMessage(CSID_VIDEO, 9, streamId, data);
        } catch (IOException e) {
            Log.e(TAG, "Failed to send video config: " + e.getMessage());
        }
    }

    /**
     * 发送 AAC 序列头
     */
    public void sendAudioConfig(byte[] asc) {
        if (!connected.get()) return;
        // FLV audio tag header
        byte soundFormat = (byte)0xAF; // AAC, 44kHz, 16bit, stereo
        // 2 header bytes leave room for an AudioSpecificConfig of up to 14 bytes.
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.put(soundFormat);
        bb.put((byte)0x00); // AAC sequence header
        bb.put(asc);

        byte[] data = new byte[bb.position()];
        bb.flip();
        bb.get(data);

        try {
            sendRtmpMessage(CSID_AUDIO, 8, streamId, data);
        } catch (IOException e) {
            Log.e(TAG, "Failed to send audio config: " + e.getMessage());
        }
    }

    /**
     * 发送视频帧
     * @param data 原始 NALU 数据（不含起始码）
     * @param isKeyFrame 是否关键帧
     * @param ptsUs 显示时间戳（微秒）
     */
    public void sendVideoFrame(byte[] data, boolean isKeyFrame, long ptsUs) {
        if (!publishing.get()) return;
        // Microseconds become milliseconds, so 1,500,000 µs gives 1500 ms. The int cast truncates.
        int ts = (int)(ptsUs / 1000); // 转毫秒
        if (baseTimestamp < 0) {
            baseTimestamp = ts;
        }
        // Frames stamped earlier than the base are clamped to 0.
        int relTs = Math.max(0, ts - baseTimestamp);

        byte frameType = isKeyFrame ? (byte)0x17 : (byte)0x27; // 1=keyframe, 7=AVC
        // 简化：直接发送 frameType + data
        ByteBuffer fb = ByteBuffer.allocate(data.length + 32);
        fb.put(frameType);
        fb.put((byte)0x01); // AVC NALU
        fb.put((byte)0x00); // composition time
        fb.put((byte)0x00);
        fb.put((byte)0x00);
        // A 4-byte big-endian NALU length, matching lengthSizeMinusOne=3 in the sequence header.
        fb.putInt(data.length);
        fb.put(data);

        byte[] flvData = new byte[fb.position()];
        fb.flip();
        fb.get(flvData);

        byte[] chunk = buildVideoChunk(flvData, relTs);
        // The queue is unbounded, so offer never blocks or fails. A frame longer than CHUNK_SIZE
        // is split into several chunks.
        sendQueue.offer(chunk);
    }

    /**
     * 发送音频帧（原始 AAC 数据）
     */
    public void sendAudioFrame(byte[] data, long ptsUs) {
        if (!publishing.get()) return;
        int ts = (int)(ptsUs / 1000);
        if (baseTimestamp < 0) {
            baseTimestamp = ts;
        }
        int relTs = Math.max(0, ts - baseTimestamp);

        byte soundFormat = (byte)0xAF;
        ByteBuffer fb = ByteBuffer.allocate(data.length + 16);
        fb.put(soundFormat);
        fb.put((byte)0x01); // AAC raw data
        fb.put(data);

        byte[] flvData = new byte[fb.position()];
        fb.flip();
        fb.get(flvData);

        byte[] chunk = buildAudioChunk(flvData, relTs);
        sendQueue.offer(chunk);
    }

    /**
     * RTMP chunk 格式：
     * basic header (1 byte) + timestamp (3) + msg_length (3) + msg_type (1) + msg_stream_id (4) + payload
     */
    private byte[] buildVideoChunk(byte[] flvData, int timestamp) {
        return buildChunk(CSID_VIDEO, 9, flvData, timestamp);
    }

    private byte[] buildAudioChunk(byte[] flvData, int timestamp) {
        return buildChunk(CSID_AUDIO, 8, flvData, timestamp);
    }

    private byte[] buildChunk(int csid, int msgType, byte[] payload, int timestamp) {
        // Timestamps of 0xFFFFFF or more need the 4-byte extended field. csid 6, ts 1000 and a
        // 100-byte payload give 12 + 100 = 112 bytes.
        boolean exTimestamp = timestamp >= 0xFFFFFF;
        int headerSize = 12 + (exTimestamp ? 4 : 0) + (csid >= 64 ? 1 : 0);
        // Each chunk after the first has a type-3 header: the basic header, and the extended
        // timestamp again when there is one.
        int basicSize = csid >= 64 ? 2 : 1;
        int contHeaderSize = basicSize + (exTimestamp ? 4 : 0);
        int extraChunks = Math.max(0, (payload.length - 1) / CHUNK_SIZE);
        byte[] chunk = new byte[headerSize + payload.length + extraChunks * contHeaderSize];
        int pos = 0;

        // Basic header (fmt=0, full header)
        if (csid < 64) {
            // fmt 0 sits in the top two bits, which are left zero here.
            chunk[pos++] = (byte)(csid & 0x3F); // fmt=0
        } else if (csid < 320) {
            chunk[pos++] = 0x00;
            chunk[pos++] = (byte)(csid - 64);
        } else {
            chunk[pos++] = 0x01;
            int val = csid - 64;
            chunk[pos++] = (byte)(val & 0xFF);
            chunk[pos++] = (byte)((val >> 8) & 0xFF);
        }

        // Timestamp (24-bit)
        int ts = exTimestamp ? 0xFFFFFF : timestamp;
        chunk[pos++] = (byte)((ts >> 16) & 0xFF);
        chunk[pos++] = (byte)((ts >> 8) & 0xFF);
        chunk[pos++] = (byte)(ts & 0xFF);

        // Message length (24-bit)
        chunk[pos++] = (byte)((payload.length >> 16) & 0xFF);
        chunk[pos++] = (byte)((payload.length >> 8) & 0xFF);
        chunk[pos++] = (byte)(payload.length & 0xFF);

        // Message type ID
        chunk[pos++] = (byte)msgType;

        // Message stream ID (4 bytes, little-endian): media go to the stream from createStream
        chunk[pos++] = (byte)(streamId & 0xFF);
        chunk[pos++] = (byte)((streamId >> 8) & 0xFF);
        chunk[pos++] = (byte)((streamId >> 16) & 0xFF);
        chunk[pos++] = (byte)((streamId >> 24) & 0xFF);

        // Extended timestamp
        if (exTimestamp) {
            // The full 32-bit timestamp, big-endian.
            chunk[pos++] = (byte)((timestamp >> 24) & 0xFF);
            chunk[pos++] = (byte)((timestamp >> 16) & 0xFF);
            chunk[pos++] = (byte)((timestamp >> 8) & 0xFF);
            chunk[pos++] = (byte)(timestamp & 0xFF);
        }

        // Payload, CHUNK_SIZE bytes per chunk
        for (int off = 0; off < payload.length; off += CHUNK_SIZE) {
            if (off > 0) {
                System.arraycopy(chunk, 0, chunk, pos, basicSize);
                chunk[pos] |= (byte)0xC0; // fmt=3
                if (exTimestamp) System.arraycopy(chunk, headerSize - 4, chunk, pos + basicSize, 4);
                pos += contHeaderSize;
            }
            int len = Math.min(CHUNK_SIZE, payload.length - off);
            System.arraycopy(payload, off, chunk, pos, len);
            pos += len;
        }
        return chunk;
    }

    // --- 内部：发送线程 ---

    private void startSendThread() {
        sendThread = new Thread(() -> {
            // take blocks until data arrives. close clears connected and interrupts the thread,
            // which ends the loop.
            while (connected.get() && !Thread.interrupted()) {
                try {
                    byte[] data = sendQueue.take();
                    // close sets out to null, and a null stream skips the write.
                    OutputStream os = out;
                    if (os != null) {
                        synchronized (os) {
                            os.write(data);
                            os.flush();
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (IOException e) {
                    Log.e(TAG, "Send error: " + e.getMessage());
                    // The connection is lost: stop taking frames and drop those queued.
                    connected.set(false);
                    publishing.set(false);
                    sendQueue.clear();
                    break;
                }
            }
            Log.d(TAG, "Send thread exited");
        }, "rtmp-send");
        // A daemon thread does not keep the process alive.
        sendThread.setDaemon(true);
        sendThread.start();
    }

    // --- RTMP 消息收发 ---

    private void sendRtmpMessage(int csid, int msgType, int msgStreamId, byte[] payload) throws IOException {
        // 使用 chunk format 0（含 message stream ID）
        byte[] chunk = buildChunk(csid, msgType, payload, 0);
        // 修改 message stream ID 位置
        // basic header (1-2 bytes) + 3 timestamp + 3 length + 1 type = 8 bytes before msgStreamID
        if (chunk.length >= 8) {
            int headerLen = 0;
            if (csid < 64) headerLen = 1;
            else if (csid < 320) headerLen = 2;
            else headerLen = 3;
            // The stream ID follows the basic header, 3 timestamp bytes, 3 length bytes and 1 type
            // byte. For csid 3 that is offset 8, and it is little-endian.
            int msgSidPos = headerLen + 7;
            chunk[msgSidPos]     = (byte)(msgStreamId & 0xFF);
            chunk[msgSidPos + 1] = (byte)((msgStreamId >> 8) & 0xFF);
            chunk[msgSidPos + 2] = (byte)((msgStreamId >> 16) & 0xFF);
            chunk[msgSidPos + 3] = (byte)((msgStreamId >> 24) & 0xFF);
        }
        // This does not flush. Callers flush after each command. The lock keeps the send thread's
        // frames from interleaving with the config messages written here.
        synchronized (out) {
            out.write(chunk);
        }
    }

    /**
     * 读取一个字节，流结束时抛出异常
     */
    private int safeRead() throws IOException {
        int v = in.read();
        if (v < 0) throw new IOException("RTMP stream closed (read returned " + v + ")");
        return v;
    }

    private RtmpMessage readRtmpMessage() throws IOException {
        int firstByte = safeRead();
        // fmt is the top 2 bits and csid the low 6. The values 0 and 1 select the 2-byte and
        // 3-byte forms.
        int fmt = (firstByte >> 6) & 0x03;
        int csid = firstByte & 0x3F;
        if (csid == 0) {
            int b1 = safeRead();
            csid = b1 + 64;
        } else if (csid == 1) {
            int b1 = safeRead();
            int b2 = safeRead();
            // b1=0x10 and b2=0x01 give 16 + 64 + 256 = 336.
            csid = b1 + 64 + (b2 << 8);
        }

        // Formats 1 to 3 leave out fields that repeat the last message on this chunk stream.
        int[] last = inHeaders.getOrDefault(csid, new int[2]);
        int timestamp = 0;
        int msgLen = last[0];
        int msgType = last[1];
        // Java evaluates operands left to right, so the bytes are consumed in stream order.
        if (fmt < 3) timestamp = (safeRead() << 16) | (safeRead() << 8) | safeRead();
        if (fmt < 2) {
            msgLen = (safeRead() << 16) | (safeRead() << 8) | safeRead();
            msgType = safeRead();
        }
        inHeaders.put(csid, new int[]{msgLen, msgType});

        // 读取 msg_stream_id（只有 fmt=0 时有）
        int msgStreamId = 0;
        if (fmt == 0) {
            // The message stream ID is little-endian, unlike the other header fields.
            msgStreamId = (safeRead() | (safeRead() << 8) | (safeRead() << 16) | (safeRead() << 24));
        }

        if (timestamp == 0xFFFFFF) {
            timestamp = (safeRead() << 24) | (safeRead() << 16) | (safeRead() << 8) | safeRead();
        }

        // 读取 payload：每 inChunkSize 字节后跟一个 type-3 chunk 头
        if (msgLen < 0 || msgLen > 8 * 1024 * 1024) {
            throw new IOException("Bad RTMP message length: " + msgLen);
        }
        byte[] payload = new byte[msgLen];
        for (int off = 0; off < msgLen; off += inChunkSize) {
            if (off > 0) {
                int b = safeRead() & 0x3F;
                if (b == 0) safeRead();
                else if (b == 1) { safeRead(); safeRead(); }
            }
            byte[] piece = new byte[Math.min(inChunkSize, msgLen - off)];
            readFully(in, piece);
            System.arraycopy(piece, 0, payload, off, piece.length);
        }
        if (msgType == 1 && msgLen >= 4) {
            inChunkSize = ByteBuffer.wrap(payload).getInt() & 0x7FFFFFFF; // Set Chunk Size
        }

        RtmpMessage msg = new RtmpMessage();
        msg.type = msgType;
        msg.payload = payload;
        return msg;
    }

    /**
     * Reads messages until the reply to a command, _result or _error, skipping control messages and
     * other commands on the way.
     */
    private RtmpMessage readReply() throws IOException {
        while (true) {
            RtmpMessage msg = readRtmpMessage();
            byte[] p = msg.payload;
            if (msg.type == 20 && p.length > 3 && p[0] == 2) {
                int len = Math.min(p.length - 3, ((p[1] & 0xFF) << 8) | (p[2] & 0xFF));
                String name = new String(p, 3, len, StandardCharsets.US_ASCII);
                if (name.equals("_result") || name.equals("_error")) return msg;
            }
        }
    }

    private static class RtmpMessage {
        int type;
        byte[] payload;
    }

    // --- AMF0 编码 ---

    private static void amfWriteStringValue(ByteBuffer bb, String s) {
        bb.put((byte)2); // AMF0 string marker; object property names go without it
        amfWriteString(bb, s);
    }

    private static void amfWriteString(ByteBuffer bb, String s) {
        // The length is the char count, and each char is written as its low byte, so only
        // single-byte characters keep their value.
        bb.putShort((short)s.length());
        for (int i = 0; i < s.length(); i++) {
            bb.put((byte)s.charAt(i));
        }
    }

    private static void amfWriteNumber(ByteBuffer bb, double v) {
        bb.put((byte)0); // AMF0 number marker
        // An AMF0 number is an 8-byte big-endian IEEE double.
        bb.putLong(Double.doubleToRawLongBits(v));
    }

    private static void amfWriteBoolean(ByteBuffer bb, boolean v) {
        bb.put((byte)1); // AMF0 boolean marker
        bb.put((byte)(v ? 1 : 0));
    }

    /**
     * Reads 8 big-endian bytes, so offset + 8 must not exceed data.length.
     */
    static double amfReadNumber(byte[] data, int offset) {
        long bits = ((long)(data[offset] & 0xFF) << 56)
                  | ((long)(data[offset+1] & 0xFF) << 48)
                  | ((long)(data[offset+2] & 0xFF) << 40)
                  | ((long)(data[offset+3] & 0xFF) << 32)
                  | ((long)(data[offset+4] & 0xFF) << 24)
                  | ((long)(data[offset+5] & 0xFF) << 16)
                  | ((long)(data[offset+6] & 0xFF) << 8)
                  | ((long)(data[offset+7] & 0xFF));
        return Double.longBitsToDouble(bits);
    }

    // --- 状态 ---

    public boolean isConnected() {
        // True only after publish has replied and before close.
        return connected.get() && publishing.get();
    }

    @Override
    public void close() {
        // The flags are cleared first so the send loop and the send methods stop accepting work.
        connected.set(false);
        publishing.set(false);
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }
        // Frames still queued are discarded, not sent.
        sendQueue.clear();
        try { if (out != null) out.close(); } catch (IOException ignored) {}
        try { if (in != null) in.close(); } catch (IOException ignored) {}
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        out = null;
        in = null;
        socket = null;
        Log.i(TAG, "RTMP publisher closed");
    }
}
