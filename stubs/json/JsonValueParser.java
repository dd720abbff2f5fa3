// Stand-in for an emoji-font loader's signature helper that only unreachable library fragments use.
package json;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class JsonValueParser {
    public JsonValueParser(int kind) {}

    public Signature[] getSignatures(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        return new Signature[0];
    }
}
