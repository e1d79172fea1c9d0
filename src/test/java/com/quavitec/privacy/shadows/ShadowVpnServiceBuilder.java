package com.quavitec.privacy.shadows;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The host's part of VpnService.Builder on a JVM: the String overloads of addAddress/addRoute hand
 * on to the InetAddress ones (Android's InetAddress.parseNumericAddress is missing here),
 * addDisallowedApplication checks the package with the app's PackageManager (the system package
 * service is absent), and establish() gives the tunnel as a FIFO opened read-write: a real
 * descriptor that the native engine reads packets from and that a test writes packets into (see
 * {@link #tunnel()}).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile File tunnel;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        File fifo = new File(Files.createTempDirectory("tun").toFile(), "tun0");
        if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0)
            throw new IOException("mkfifo " + fifo);
        tunnel = fifo;
        return new FifoDescriptor(fifo);
    }

    /** The FIFO of the last tunnel established, or null. */
    public static File tunnel() {
        return tunnel;
    }

    private static InetAddress numeric(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (IOException ex) {
            throw new IllegalArgumentException(address, ex);
        }
    }

    /**
     * The tunnel's descriptor: the FIFO opened read-write, with its OS descriptor number found in
     * /proc/self/fd. Robolectric's ParcelFileDescriptor reaches the number, and closes it, only by
     * reflection into java.io, which Java 17 refuses without --add-opens java.base/java.io.
     */
    static final class FifoDescriptor extends ParcelFileDescriptor {
        private final File fifo;
        private final RandomAccessFile file;
        private final int fd;

        FifoDescriptor(File fifo) throws IOException {
            this(fifo, new RandomAccessFile(fifo, "rw"));
        }

        private FifoDescriptor(File fifo, RandomAccessFile file) throws IOException {
            super(file.getFD());
            this.fifo = fifo;
            this.file = file;
            this.fd = descriptorOf(fifo);
        }

        @Override
        public int getFd() {
            return fd;
        }

        @Override
        public void close() throws IOException {
            file.close();
            fifo.delete();
            fifo.getParentFile().delete();
        }

        private static int descriptorOf(File fifo) throws IOException {
            Path target = fifo.toPath().toRealPath();
            try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                for (Path fd : fds) {
                    try {
                        if (target.equals(Files.readSymbolicLink(fd)))
                            return Integer.parseInt(fd.getFileName().toString());
                    } catch (IOException gone) {
                        // closed meanwhile
                    }
                }
            }
            throw new IOException("no descriptor for " + fifo);
        }
    }
}
