// Stand-in for CameraX's request monitor: the requests still in flight.
package requests;

import java.util.ArrayList;
import java.util.List;

public final class RequestMonitor {
    public final List<Object> listeners = new ArrayList<>();
}
