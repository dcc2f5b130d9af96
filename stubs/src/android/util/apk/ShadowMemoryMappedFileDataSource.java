/*
 * A gap of the host, not of the app: on the JVM, Android's MemoryMappedFileDataSource cannot
 * build its DirectByteBuffer, so Robolectric cannot check an APK's v2 signature. This shadow
 * reads the same bytes of the file into a heap buffer and hands them to the digester.
 */
package android.util.apk;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(DataDigester md, long offset, int size)
            throws IOException, DigestException {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // A stream made from a descriptor does not close it; reads at a position leave its offset.
        FileChannel channel = new FileInputStream((FileDescriptor) field("mFd")).getChannel();
        long start = (Long) field("mFilePosition") + offset;
        while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) { }
        buffer.flip();
        md.consume(buffer);
    }

    private Object field(String name) {
        try {
            Field field = real.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(real);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
