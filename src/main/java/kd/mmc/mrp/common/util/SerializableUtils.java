/*
 * Turns an object graph into a Base64 string of its Java serialization and back again. IOException
 * and ClassNotFoundException are rethrown as IllegalStateException, so callers need no
 * checked-exception handling.
 */
package kd.mmc.mrp.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * 对象序列化为字符串（Java序列化，Base64编码），用于写入运算缓存
 */
public class SerializableUtils {

    public static String toSerializedString(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream flushes its buffered bytes, so toByteArray is read only
        // after the try block has ended; reading it inside the block could miss the tail.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * clazz.cast throws ClassCastException when the stored object has another type, and malformed
     * Base64 makes the decoder throw IllegalArgumentException, which this catch does not cover.
     */
    public static <T> T fromSerializedString(String s, Class<T> clazz) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return clazz.cast(in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
