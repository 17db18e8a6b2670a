package tunnel;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the tunnel device, which this host lacks: a Robolectric shadow of
 * VpnService.Builder that records the session and the apps left out and hands back a file
 * descriptor of its own. Addresses and routes are taken without the JVM's address parsing, which
 * the framework's own methods need. A package that isn't installed is refused, as on a device.
 * Registered in robolectric.properties; the last established builder is in established.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static ShadowVpnServiceBuilder established;
    public String session;
    public final ArrayList<String> disallowedApplications = new ArrayList<>();
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        established = this;
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
