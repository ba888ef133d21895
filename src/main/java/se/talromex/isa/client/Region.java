/*
 * Plain data record for a region: id and name, its top, left, bottom and right bounds, the grid
 * size used for it and a file size.
 */
package se.talromex.isa.client;

public class Region {
    public String name;
    public String id;
    public int topy;
    public int leftx;
    public int bottomy;
    public int rightx;
    public int gridsize;
    public long filesize;

    public Region() {}

    /**
     * Takes id before name.
     */
    public Region(String id, String name, int topy, int leftx, int bottomy, int rightx, int gridsize, long filesize) {
        this.name = name;
        this.id = id;
        this.topy = topy;
        this.leftx = leftx;
        this.bottomy = bottomy;
        this.rightx = rightx;
        this.gridsize = gridsize;
        this.filesize = filesize;
    }
}
