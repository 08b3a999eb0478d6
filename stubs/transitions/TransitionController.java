// Stand-in for Fragment's special effects controller: the animations it was told are complete.
package transitions;

import java.util.ArrayList;
import java.util.List;

public final class TransitionController {
    public final List<AnimationInfo> completed = new ArrayList<>();

    public void complete(AnimationInfo info) {
        completed.add(info);
    }
}
