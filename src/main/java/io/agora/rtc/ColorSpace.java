/*
 * Holds four integer color space attributes: primaries, transfer, matrix and range. They are set
 * through the constructor or setters and read back unchanged, with no validation or mapping of the
 * numbers.
 */
package io.agora.rtc;

public class ColorSpace {
    private int primaries;
    private int transfer;
    private int matrix;
    private int range;

    /**
     * A ColorSpace built this way reports zero for all four fields until they are set.
     */
    public ColorSpace() {

    }

    public ColorSpace(int primaries, int transfer, int matrix, int range) {
        this.primaries = primaries;
        this.transfer = transfer;
        this.matrix = matrix;
        this.range = range;
    }

    public int getPrimaries() {
        return primaries;
    }

    public void setPrimaries(int primaries) {
        this.primaries = primaries;
    }

    public int getTransfer() {
        return transfer;
    }

    public void setTransfer(int transfer) {
        this.transfer = transfer;
    }

    public int getMatrix() {
        return matrix;
    }

    public void setMatrix(int matrix) {
        this.matrix = matrix;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    /**
     * Prints the four raw integers as stored, with no translation into names.
     */
    @Override
    public String toString() {
        return "ColorSpace{" +
                "primaries=" + primaries +
                ", transfer=" + transfer +
                ", matrix=" + matrix +
                ", range=" + range +
                '}';
    }
}
