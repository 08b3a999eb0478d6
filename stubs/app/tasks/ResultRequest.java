// Stand-in for a CameraX request whose caller is told its result list or its failure.
package app.tasks;

import java.util.List;

public final class ResultRequest {
    public final Callback callback;

    public ResultRequest(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onSuccess(List<?> result);

        void onError(Throwable error);
    }
}
