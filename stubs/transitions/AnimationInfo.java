// Stand-in for Fragment's animation info: the operation whose transition it animates.
package transitions;

public final class AnimationInfo {
    public final Operation operation;

    public AnimationInfo(Operation operation) {
        this.operation = operation;
    }

    public static final class Operation {
        public final Object controller;

        public Operation(Object controller) {
            this.controller = controller;
        }
    }
}
