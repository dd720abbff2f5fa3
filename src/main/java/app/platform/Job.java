/*
 * Immutable record that ties an id and a file to the Flutter result answering for them; instances
 * are compared by all three fields.
 */
package app.platform;

import java.io.File;
import java.util.Objects;

import io.flutter.plugin.common.MethodChannel;

public final class Job {
    public final String id;
    public final File file;
    public final MethodChannel.Result result;

    public Job(String id, File file, MethodChannel.Result result) {
        this.id = id;
        this.file = file;
        this.result = result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Job)) return false;
        var job = (Job) other;
        return Objects.equals(id, job.id)
                && Objects.equals(file, job.file)
                && Objects.equals(result, job.result);
    }

    @Override
    public int hashCode() {
        // Unlike equals, this dereferences every field, so id, file and result must all be
        // non-null.
        return (id.hashCode() * 31 + file.hashCode()) * 31 + result.hashCode();
    }

    @Override
    public String toString() {
        return "Job(id=" + id + ", file=" + file + ", result=" + result + ")";
    }
}
