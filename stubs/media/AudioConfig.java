// Stand-in for a media library's audio format that only unreachable library fragments use.
package media;

public class AudioConfig {
    public int channelCount;
    public String mimeType;
    public int sampleRate;
}
