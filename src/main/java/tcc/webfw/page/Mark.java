package tcc.webfw.page;

/**
 * A position in a template being read by FwReader.
 */
final class Mark {
    int cursor = 0;
    int line = 1;
    int col = 0;
    char[] stream = null;

    private FwReader reader = null;
    private int fileId = 0;
    private String name = null;
    private String encoding = null;

    Mark(FwReader reader, char[] stream, int fileId, String name, String encoding) {
        this.reader = reader;
        this.stream = stream;
        this.fileId = fileId;
        this.name = name;
        this.encoding = encoding;
    }

    Mark(Mark other) {
        this.reader = other.reader;
        this.stream = other.stream;
        this.fileId = other.fileId;
        this.name = other.name;
        this.encoding = other.encoding;
        this.cursor = other.cursor;
        this.line = other.line;
        this.col = other.col;
    }

    /**
     * Two marks are equal when they stand at the same place of the same stream.
     */
    public boolean equals(Object other) {
        if (!(other instanceof Mark))
            return false;
        Mark m = (Mark)other;
        return stream == m.stream && cursor == m.cursor;
    }

    public int hashCode() {
        return cursor;
    }

    public String toString() {
        return name + "(" + line + "," + col + ")";
    }
}
