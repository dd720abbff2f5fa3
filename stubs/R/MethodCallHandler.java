// Stand-in for an emoji-font loader's initializer that only unreachable library fragments use.
package R;

public class MethodCallHandler {
    public Object fontProvider;
}
