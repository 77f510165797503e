package tcc.webfw.page;

/**
 * A position in a template being read by FwReader.
 */
final class Mark {
    int cursor = 0;
    int line = 1;
    int col = 0;
    char[] stream = null;

    private String name = null;

    /**
     * Starts at line 1 of the stream; the name is the template's, for messages.
     */
    Mark(FwReader reader, char[] stream, int fileId, String name, String encoding) {
        this.stream = stream;
        this.name = name;
    }

    /**
     * A copy shares the same char array, so copies still compare equal by position.
     */
    Mark(Mark other) {
        this.stream = other.stream;
        this.name = other.name;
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
        // The stream compares by identity, not content. Line and col are not compared.
        return stream == m.stream && cursor == m.cursor;
    }

    public int hashCode() {
        // Cursor alone agrees with equals, since equal marks share a cursor.
        return cursor;
    }

    public String toString() {
        return name + "(" + line + "," + col + ")";
    }
}
