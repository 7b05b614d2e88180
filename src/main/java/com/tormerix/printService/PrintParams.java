package com.tormerix.printService;

/**
 * The style of one print item: size (font level, see DataCollecter), position (0 left, 1 centre,
 * 2 right), height (dots of space under each text line), bold; and, for JsonParse, the content
 * type ("txt", "jpg", "one-dimension", "two-dimension") and the content.
 */
public class PrintParams {
    private int size;
    private int position;
    private int height;
    private boolean bold = false;
    private String contentType;
    private String content;

    public PrintParams(int size, int position, int height) {
        this.size = size;
        this.position = position;
        this.height = height;
    }

    /** A copy, so that later changes to this one do not reach queued items. */
    public PrintParams DeepClone() {
        PrintParams copy = new PrintParams(size, position, height);
        copy.bold = bold;
        copy.contentType = contentType;
        copy.content = content;
        return copy;
    }

    public int getSize() {
        return size;
    }

    public int getPosition() {
        return position;
    }

    public int getHeight() {
        return height;
    }

    public boolean getBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
