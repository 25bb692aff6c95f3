/*
 * Immutable value holding an upload count, a download count and a timestamp, with equality,
 * hashing and text output based on all three fields.
 */
package unnamed;

public final class TrafficCounters {

    public final long uploadCount;
    public final long downloadCount;
    public final long timestamp;

    public TrafficCounters(long uploadCount, long downloadCount, long timestamp) {
        this.uploadCount = uploadCount;
        this.downloadCount = downloadCount;
        this.timestamp = timestamp;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the high and low 32 bits together, and each field is then mixed in
        // with multiplier 31. This keeps the hash consistent with equals.
        int result = Long.hashCode(this.uploadCount);
        result = result * 31 + Long.hashCode(this.downloadCount);
        result = result * 31 + Long.hashCode(this.timestamp);
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Since the class is final, instanceof accepts only TrafficCounters itself, and it rejects
        // null.
        if (!(other instanceof TrafficCounters)) {
            return false;
        }
        TrafficCounters counters = (TrafficCounters) other;
        // Compares the fields in declaration order and returns at the first mismatch.
        if (this.uploadCount != counters.uploadCount) {
            return false;
        }
        if (this.downloadCount != counters.downloadCount) {
            return false;
        }
        if (this.timestamp != counters.timestamp) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, upload=5, download=7, timestamp=100 prints as Counters(upload=5,
        // download=7, at=100).
        sb.append("Counters(upload=").append(this.uploadCount);
        sb.append(", download=");
        sb.append(this.downloadCount);
        sb.append(", at=");
        sb.append(this.timestamp);
        sb.append(")");
        return sb.toString();
    }
}
