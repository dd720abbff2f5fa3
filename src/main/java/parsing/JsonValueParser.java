package parsing;

/**
 * A kind tag kept by the book documents channel.
 */
public final class JsonValueParser {
    public final int kind;

    public JsonValueParser(int kind) {
        this.kind = kind;
    }
}
