/*
 * Stand-in for the push server, which is not part of this SDK: a small MQTT 3.1.1 server on
 * 127.0.0.1 that accepts the push client's CONNECT, answers and counts its keepalives and sends
 * it notifications encrypted as PushMessageDecoder expects. It is small and working, for the
 * tests and the example run.
 */
package com.pelverix.android.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The push server: one thread per connected client. The clients never subscribe; the server
 * publishes to topic "push" of a client directly.
 */
public class PushServer {

    /** MQTT packet types (the high nibble of the first byte). */
    private static final int CONNECT = 1, PUBLISH = 3, PINGREQ = 12, DISCONNECT = 14;

    /** A connected client. */
    private static final class Client {
        final Socket socket;
        final String registration;
        volatile int keepalives;

        Client(Socket socket, String registration) {
            this.socket = socket;
            this.registration = registration;
        }

        /** Writes one packet; the reader thread and send() share the stream. */
        synchronized void write(int header, byte[] body) throws IOException {
            final OutputStream out = socket.getOutputStream();
            out.write(header);
            out.write(encodeLength(body.length));
            out.write(body);
            out.flush();
        }
    }

    private final BackendServer backend;
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;

    /**
     * @param backend The backend that knows the push key (psk) of each user.
     */
    public PushServer(BackendServer backend) {
        this.backend = backend;
    }

    /** Starts listening on a free port of 127.0.0.1. */
    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    final Socket socket = serverSocket.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // nothing to do
        }
        dropClients();
    }

    /** The URI the push client connects to, e.g. tcp://127.0.0.1:1883. */
    public String getUri() {
        return "tcp://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public boolean isConnected(String clientId) {
        return clients.containsKey(clientId);
    }

    /** The MQTT user name the client sent (the device registration JSON), null when not connected. */
    public String registrationOf(String clientId) {
        final Client client = clients.get(clientId);
        return client == null ? null : client.registration;
    }

    /** The keepalives the client sent on its current connection, 0 when not connected. */
    public int keepalivesOf(String clientId) {
        final Client client = clients.get(clientId);
        return client == null ? 0 : client.keepalives;
    }

    /** Closes every client connection, e.g. to test reconnects. */
    public void dropClients() {
        clients.values().removeIf(client -> {
            close(client.socket);
            return true;
        });
    }

    /**
     * Sends a notification to a connected client ("<gameId>:<facebook id>"): the JSON encrypted
     * with the psk of that Facebook user, published at QoS 0 to topic "push".
     */
    public void send(String clientId, String json) {
        final Client client = clients.get(clientId);
        if (client == null) {
            throw new IllegalStateException("Client not connected: " + clientId);
        }
        final String psk = backend.pskOfSocialId(clientId.substring(clientId.indexOf(':') + 1));
        final byte[] topic = "push".getBytes(StandardCharsets.UTF_8);
        final byte[] payload = encrypt(psk, json);
        final byte[] body = new byte[2 + topic.length + payload.length];
        body[0] = (byte) (topic.length >> 8);
        body[1] = (byte) topic.length;
        System.arraycopy(topic, 0, body, 2, topic.length);
        System.arraycopy(payload, 0, body, 2 + topic.length, payload.length);
        try {
            client.write(PUBLISH << 4, body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * AES/CBC/NoPadding with the key of psk hex digits 0..31 and the IV MD5(hex digits 32..39);
     * the UTF-8 text is padded with spaces to a multiple of 16 bytes.
     */
    static byte[] encrypt(String psk, String json) {
        final byte[] text = json.getBytes(StandardCharsets.UTF_8);
        final byte[] padded = new byte[(text.length + 15) / 16 * 16];
        Arrays.fill(padded, (byte) ' ');
        System.arraycopy(text, 0, padded, 0, text.length);
        try {
            final byte[] key = HexFormat.of().parseHex(psk.substring(0, 32));
            final byte[] iv = MessageDigest.getInstance("MD5").digest(HexFormat.of().parseHex(psk.substring(32, 40)));
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(padded);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the packets of one client until DISCONNECT or EOF. */
    private void serve(Socket socket) {
        String clientId = null;
        Client client = null;
        try {
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            int header;
            while ((header = in.read()) != -1) {
                final byte[] body = new byte[decodeLength(in)];
                in.readFully(body);
                final DataInputStream packet = new DataInputStream(new ByteArrayInputStream(body));
                final int type = header >> 4;
                if (type == CONNECT) {
                    readString(packet); // protocol name: "MQTT" (level 4) or "MQIsdp" (level 3)
                    packet.readUnsignedByte(); // protocol level
                    final int flags = packet.readUnsignedByte();
                    // The keepalive interval is read and discarded, so a silent client is never
                    // dropped; an MQTT 3.1.1 server closes a connection that sends nothing for one
                    // and a half times that interval.
                    packet.readUnsignedShort(); // keepalive seconds
                    clientId = readString(packet);
                    // The will topic and message are skipped and never published, whereas an MQTT
                    // 3.1.1 server publishes the will when a connection ends without DISCONNECT.
                    if ((flags & 0x04) != 0) { // will topic and message
                        readString(packet);
                        readString(packet);
                    }
                    final String userName = (flags & 0x80) != 0 ? readString(packet) : null;
                    client = new Client(socket, userName);
                    final Client old = clients.put(clientId, client);
                    if (old != null) {
                        close(old.socket);
                    }
                    // This stub always accepts the connection, never checking the protocol level
                    // or the credentials, and never sets session present; an MQTT 3.1.1 server
                    // answers an unsupported level with return code 1 and closes the connection.
                    client.write(0x20, new byte[] {0x00, 0x00}); // CONNACK, accepted
                } else if (type == PUBLISH) {
                    readString(packet); // topic, e.g. "keepalive"
                    // Every PUBLISH counts as a keepalive whatever its topic, and its payload is
                    // delivered to no one; a QoS 2 publish gets no PUBREC here, unlike an MQTT
                    // 3.1.1 server.
                    client.keepalives++;
                    if (((header >> 1) & 0x03) == 1) {
                        final int packetId = packet.readUnsignedShort();
                        client.write(0x40, new byte[] {(byte) (packetId >> 8), (byte) packetId}); // PUBACK
                    }
                } else if (type == PINGREQ) {
                    // Other packet types such as SUBSCRIBE fall through unanswered, where an MQTT
                    // 3.1.1 server would reply with SUBACK.
                    client.write(0xD0, new byte[0]); // PINGRESP
                } else if (type == DISCONNECT) {
                    break;
                }
            }
        } catch (IOException e) {
            // EOF or a closed socket ends the client
        } finally {
            if (clientId != null) {
                clients.remove(clientId, client);
            }
            close(socket);
        }
    }

    /** Reads an MQTT UTF-8 string (two length bytes, then the bytes). */
    private static String readString(DataInputStream in) throws IOException {
        final byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Decodes the variable-length "remaining length" (7 bits a byte, high bit = more bytes). */
    private static int decodeLength(DataInputStream in) throws IOException {
        int length = 0;
        int shift = 0;
        int digit;
        do {
            digit = in.read();
            if (digit == -1) {
                throw new EOFException();
            }
            length |= (digit & 0x7f) << shift;
            shift += 7;
        } while ((digit & 0x80) != 0 && shift < 28);
        return length;
    }

    private static byte[] encodeLength(int length) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(4);
        do {
            int digit = length & 0x7f;
            length >>>= 7;
            out.write(length > 0 ? digit | 0x80 : digit);
        } while (length > 0);
        return out.toByteArray();
    }

    private static void daemon(Runnable task) {
        final Thread thread = new Thread(task, "PushServer");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

}
