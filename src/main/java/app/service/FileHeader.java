/*
 * Reads and writes a fixed 24-byte header of two ints and two longs (kind, flags, time and length)
 * in DataOutputStream's big-endian order, and compares headers by all four values.
 */
package app.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class FileHeader {
    public final int kind;
    public final int flags;
    public final long time;
    public final long length;

    /**
     * The argument order differs from the file order, so callers must pass time first.
     */
    public FileHeader(long time, int kind, int flags, long length) {
        this.kind = kind;
        this.flags = flags;
        this.time = time;
        this.length = length;
    }

    public static FileHeader read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int kind = in.readInt();
            int flags = in.readInt();
            // Arguments are evaluated left to right, so time is read before length, matching
            // write. A file shorter than 24 bytes ends in EOFException.
            return new FileHeader(in.readLong(), kind, flags, in.readLong());
        }
    }

    public final void write(File file) throws IOException {
        // Any existing file is deleted first, and the result of delete is ignored.
        file.delete();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(this.kind);
            out.writeInt(this.flags);
            out.writeLong(this.time);
            out.writeLong(this.length);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof FileHeader)) {
            return false;
        }
        FileHeader fileHeader = (FileHeader) obj;
        return this.flags == fileHeader.flags && this.time == fileHeader.time && this.kind == fileHeader.kind && this.length == fileHeader.length;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(Integer.valueOf(this.flags), Long.valueOf(this.time), Integer.valueOf(this.kind), Long.valueOf(this.length));
    }
}
