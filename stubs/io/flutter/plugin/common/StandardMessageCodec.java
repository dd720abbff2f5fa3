// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.StandardMessageCodec): encodes the values that a
// channel can carry (null, Boolean, Integer, Long, Double, String, byte[], int[], long[], double[], List, Map) and refuses
// any other value with an IllegalArgumentException.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flutter's codec uses native byte order, sizes of one, three or five bytes and alignment padding;
 * this stub writes big-endian with four-byte sizes and no padding, so its bytes differ from the
 * engine's.
 */
public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7,
            BYTES = 8, INTS = 9, LONGS = 10, DOUBLES = 11, LIST = 12, MAP = 13;

    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeValue(new DataOutputStream(bytes), message);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size());
        buffer.put(bytes.toByteArray());
        buffer.flip();
        return buffer;
    }

    /**
     * Flutter reads the given buffer, advancing it, and rejects trailing bytes; this stub reads a
     * copy and ignores anything after the value.
     */
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer copy = message.duplicate();
        byte[] data = new byte[copy.remaining()];
        copy.get(data);
        try {
            return readValue(new DataInputStream(new java.io.ByteArrayInputStream(data)));
        } catch (IOException e) {
            throw new IllegalArgumentException("Message corrupted", e);
        }
    }

    void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.writeByte(INT);
            out.writeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof CharSequence) {
            out.writeByte(STRING);
            writeBytes(out, value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.writeByte(BYTES);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof int[]) {
            out.writeByte(INTS);
            out.writeInt(((int[]) value).length);
            for (int v : (int[]) value) out.writeInt(v);
        } else if (value instanceof long[]) {
            out.writeByte(LONGS);
            out.writeInt(((long[]) value).length);
            for (long v : (long[]) value) out.writeLong(v);
        } else if (value instanceof double[]) {
            out.writeByte(DOUBLES);
            out.writeInt(((double[]) value).length);
            for (double v : (double[]) value) out.writeDouble(v);
        } else if (value instanceof List) {
            out.writeByte(LIST);
            out.writeInt(((List<?>) value).size());
            for (Object item : (List<?>) value) writeValue(out, item);
        } else if (value instanceof Map) {
            out.writeByte(MAP);
            out.writeInt(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            // Flutter also encodes BigInteger and float[]; this stub throws for both.
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Flutter's readValue is protected and passes each type to an overridable readValueOfType;
     * here an unknown type always throws.
     */
    Object readValue(DataInputStream in) throws IOException {
        byte type = in.readByte();
        int size;
        switch (type) {
            case NULL: return null;
            case TRUE: return true;
            case FALSE: return false;
            case INT: return in.readInt();
            case LONG: return in.readLong();
            case DOUBLE: return in.readDouble();
            case STRING: return new String(readBytes(in), StandardCharsets.UTF_8);
            case BYTES: return readBytes(in);
            case INTS: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            case LONGS: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return a;
            }
            case DOUBLES: {
                double[] a = new double[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readDouble();
                return a;
            }
            case LIST: {
                size = in.readInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(readValue(in));
                return list;
            }
            case MAP: {
                size = in.readInt();
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) map.put(readValue(in), readValue(in));
                return map;
            }
            default: throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }
}
