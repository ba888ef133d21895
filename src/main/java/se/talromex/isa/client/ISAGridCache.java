/*
 * Keeps an in-memory index of square map patches, each covering a half-open square from its
 * bottom-left corner, and maps each patch to a file in a cache directory named from its corner and
 * size. Patches enter the index either from existing file names via addFile or on demand when a
 * point falls outside every known patch, and nothing here removes them, so the index only grows.
 * Loaded segment lists hang off each patch and are dropped by clearAll or clearNonAdjacent to free
 * memory while the bounds stay indexed. Every traversal of the shared list holds the list's own
 * monitor, the same lock the synchronized list uses for single calls.
 */
package se.talromex.isa.client;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.talromex.isa.ISAIO;
import se.talromex.isa.ISAPoint;
import se.talromex.isa.ISASegment;
import se.talromex.isa.util.Zip;

public class ISAGridCache {

    /**
     * Iterating a synchronized list requires holding its monitor, so every loop here, and any
     * caller of getPatches, has to synchronize on this object.
     */
    private final List<Patch> patches = Collections.synchronizedList(new ArrayList<>());
    private String directoryPath;
    /**
     * Side length of patches created by getPatchForPoint; patches built from file names keep
     * whatever size their name states.
     */
    private int gridSize;

    public ISAGridCache(String directoryPath, int gridSize) {
        this.directoryPath = directoryPath;
        this.gridSize = gridSize;
    }

    /**
     * The name is parsed before the lock is taken, so an invalid name throws
     * IllegalArgumentException without touching the index. A file counts as already known when an
     * indexed patch contains its bottom-left corner; the existing patch is then returned and the
     * new one discarded.
     */
    public Patch addFile(String path) {
        Patch newPatch = new Patch(path);
        synchronized(patches) {
            Patch p = findPatchForPoint(newPatch.bottomLeft);
            if (p != null) {
                return p;   // have this file already
            } else {
                patches.add(newPatch);
                return newPatch;
            }
        }
    }

    public File getPatchFile(Patch patch) {
        return new File(directoryPath + File.separator + patch.getFileName());
    }

    public void clearAll() {
        synchronized(patches) {
            for(Patch p : patches) {
                p.segments = null;
            }
        }
    }

    /**
     * Keeps segments of patches whose corner lies within one centerPatch.size of the center's
     * corner on both axes, which with equal sizes is the 3x3 block. Example with a center at (0,0)
     * and size 100: a patch at (100,-100) is kept, one at (200,0) is cleared. Only patches that
     * actually held segments are counted.
     */
    public int clearNonAdjacent(Patch centerPatch) {
        synchronized(patches) {
            int c = 0;
            for (Patch p : patches) {
                if (Math.abs(p.bottomLeft.x - centerPatch.bottomLeft.x) > centerPatch.size || Math.abs(p.bottomLeft.y - centerPatch.bottomLeft.y) > centerPatch.size) {
                    if (p.segments != null) {
                        p.segments = null;
                        c++;
                    }
                }
            }
            return c;
        }
    }

    /**
     * Only the directory is emptied and recreated; indexed patches and their loaded segments are
     * left as they are.
     */
    public void deleteAll() {
        File f = new File(directoryPath);
        Zip.deleteDirectory(f);
        f.mkdirs();
    }

    /**
     * Reads each readable patch file's data version header, records it on the patch, and deletes
     * the file when it is older than version. A read error whose message mentions a format version
     * mismatch also deletes the file; any other error leaves it. Returns how many files deletion
     * was attempted on, and no patch leaves the index.
     */
    public int deleteAllWithLowerVersionThan(int version) {
        synchronized(patches) {
            int c = 0;
            for (Patch p : patches) {
                File f = getPatchFile(p);
                if (f.canRead()) {
                    try {
                        try (FileInputStream is = new FileInputStream(f)) {
                            p.dataVersion = ISAIO.readDataVersion(is);
                        }
                        if(p.dataVersion >= version) {
                            // Skipping here keeps current files out of the count.
                            continue;
                        }
                        f.delete();
                    } catch (Exception e) {
                        if (e.getMessage() != null && e.getMessage().contains("File format version mismatch")) {
                            f.delete();
                        } else {
                            continue;
                        }
                    }
                    c++;
                }
            }
            return c;
        }
    }

    /**
     * Returns the first patch whose square [x, x+size) by [y, y+size) contains p, or null; a point
     * exactly on a right or top edge belongs to the next patch.
     */
    public Patch findPatchForPoint(ISAPoint p) {
        synchronized(patches) {
            for (Patch patch : patches) {
                if (p.x >= patch.bottomLeft.x && p.x < patch.bottomLeft.x + patch.size && p.y >= patch.bottomLeft.y && p.y < patch.bottomLeft.y + patch.size) {
                    return patch;
                }
            }
        }
        return null;
    }

    public Patch getPatchForPoint(ISAPoint p) {
        // Find and create share one lock so two threads cannot add two patches for the same cell.
        synchronized(patches) {
            Patch patch = findPatchForPoint(p);
            if(patch == null) {
                // floorMod snaps down even for negative coordinates: with gridSize 100, x = -30
                // gives floorMod 70 and a corner of -100, while x = 250 gives 200.
                int x = p.x - Math.floorMod(p.x, gridSize);
                int y = p.y - Math.floorMod(p.y, gridSize);
                patch = new Patch(x, y, gridSize);
                patches.add(patch);
            }
            return patch;
        }
    }

    public Patch getAdjacentPatch(Patch patch, int horizontalOffset, int verticalOffset) {
        // Offsets are added to the corner, so multiples of patch.size step to neighbouring cells,
        // creating them if not yet indexed.
        return getPatchForPoint(new ISAPoint(patch.bottomLeft.x + horizontalOffset, patch.bottomLeft.y + verticalOffset));
    }

    // Picks the patches to load next from the position inside the patch and the heading
    public ArrayList<Patch> getNextPatches(Patch p, ISAPoint pos, int dir) {
        // dirx/diry is the unit step toward the heading and ndirx/ndiry a perpendicular step;
        // distanceX is progress from the edge the heading leaves behind, distanceY is the offset
        // from the side opposite the perpendicular.
        int dirx = 1;
        int diry = 0;
        ArrayList<Patch> list = new ArrayList<>();
        int ndirx = 0;
        int ndiry = 0;
        float distanceX = 0;
        float distanceY = 0;
        // Integer division, and midPoint / 3 below is integer division too.
        int midPoint = p.size / 2;

        // The heading in degrees is sorted into north, east, south and west sectors; 316 and above
        // or below 45 count as north.
        if (dir >= 316 || dir < 45) {
            distanceX = pos.y - p.bottomLeft.y;
            distanceY = pos.x - p.bottomLeft.x;
            dirx = 0;
            diry = 1;
            ndirx = 1;
            ndiry = 0;
        } else {
            if (dir < 135) {
                distanceX = pos.x - p.bottomLeft.x;
                distanceY = p.bottomLeft.y + p.size - pos.y;
                ndirx = 0;
                ndiry = -1;
            } else if (dir < 225) {
                dirx = 0;
                diry = -1;
                ndirx = -1;
                ndiry = 0;
                distanceX = p.bottomLeft.y + p.size - pos.y;
                distanceY = p.bottomLeft.x + p.size - pos.x;
            } else {
                distanceX = p.bottomLeft.x + p.size - pos.x;
                distanceY = pos.y - p.bottomLeft.y;
                dirx = -1;
                diry = 0;
                ndirx = 0;
                ndiry = 1;
            }
        }

        // Within the middle band across the patch only the patch straight ahead is returned; with
        // size 100, midPoint is 50 and the band is |distanceY - 50| < 16.
        if (Math.abs(distanceY - midPoint) < midPoint / 3) {
            list.add(getAdjacentPatch(p, dirx * p.size, diry * p.size));
        } else if (distanceY > midPoint) {
            if (distanceX > midPoint) {
                list.add(getAdjacentPatch(p, dirx * p.size, diry * p.size));
                list.add(getAdjacentPatch(p, (dirx + ndirx) * p.size, (diry + ndiry) * p.size));
            }
            list.add(getAdjacentPatch(p, ndirx * p.size, ndiry * p.size));
        } else {
            if (distanceX > midPoint) {
                list.add(getAdjacentPatch(p, dirx * p.size, diry * p.size));
                list.add(getAdjacentPatch(p, (dirx - ndirx) * p.size, (diry - ndiry) * p.size));
            }
            list.add(getAdjacentPatch(p, -ndirx * p.size, -ndiry * p.size));
        }
        return list;
    }

    // Neighbouring patches whose shared edge is closer than the threshold, nearest first
    public ArrayList<Patch> getNearPatches(final Patch p, ISAPoint pos, int threshold) {
        ArrayList<Patch> list = new ArrayList<>();
        // Distances from pos to the top, right, bottom and left edges, boxed so they can be sorted
        // together and then matched back to their edges.
        Integer dt = p.bottomLeft.y + p.size - pos.y;
        Integer dr = p.bottomLeft.x + p.size - pos.x;
        Integer db = pos.y - p.bottomLeft.y;
        Integer dl = pos.x - p.bottomLeft.x;
        Integer[] arr = {dt, dr, db, dl};
        Arrays.sort(arr);
        // Walks the distances nearest first, appending the edge neighbour for each one under
        // threshold.
        for(Integer d : arr) {
            if(d < threshold) {
                if(d == dt) {
                    list.add(getAdjacentPatch(p, 0, p.size));
                }
                if(d == dr) {
                    list.add(getAdjacentPatch(p, p.size, 0));
                }
                if(d == db) {
                    list.add(getAdjacentPatch(p, 0, -p.size));
                }
                if(d == dl) {
                    list.add(getAdjacentPatch(p, -p.size, 0));
                }
            }
        }
        // Corner neighbours go in at index 1, right after the nearest edge neighbour; both
        // adjoining edge neighbours are already in the list, so index 1 exists. Example in a
        // size-100 patch with threshold 30, 10 from top and 20 from right: top, top-right, right.
        // With several corners, later insertions push earlier ones back.
        if(dt < threshold && dr < threshold) {
            list.add(1, getAdjacentPatch(p, p.size, p.size));
        }
        if(db < threshold && dr < threshold) {
            list.add(1, getAdjacentPatch(p, p.size, -p.size));
        }
        if(db < threshold && dl < threshold) {
            list.add(1, getAdjacentPatch(p, -p.size, -p.size));
        }
        if(dt < threshold && dl < threshold) {
            list.add(1, getAdjacentPatch(p, -p.size, p.size));
        }
        return list;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    /**
     * Returns the live shared list, not a copy.
     */
    public List<Patch> getPatches() { return patches; }

    public static class Patch {
        /**
         * Null until loaded and again after clearAll or clearNonAdjacent release it.
         */
        public ArrayList<ISASegment> segments;
        public ISAPoint bottomLeft;
        public int size;
        public int numSegments;
        /**
         * Set from the file header by deleteAllWithLowerVersionThan.
         */
        public int dataVersion;

        public Patch() {
        }

        /**
         * matches() needs the whole string to fit, so it must begin with the coordinates;
         * "100_-200_50.cdnisa" yields corner (100,-200) and size 50, and anything after the size
         * is ignored.
         */
        public Patch(String filePath) {
            Pattern p = Pattern.compile("([-\\d]+)_([-\\d]+)_(\\d+).*");
            Matcher m = p.matcher(filePath);
            if (!m.matches())
                throw new IllegalArgumentException("Invalid file name");
            bottomLeft = new ISAPoint(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            size = Integer.parseInt(m.group(3));
        }

        public Patch(ISAPoint p, int size) {
            // Copies the coordinates so later changes to p do not move the patch.
            bottomLeft = new ISAPoint(p.x, p.y);
            this.size = size;
        }

        public Patch(int x, int y, int size) {
            bottomLeft = new ISAPoint(x, y);
            this.size = size;
        }

        public String getFileName() {
            // Produces the name the path constructor parses back, such as 100_-200_50.cdnisa.
            return String.format("%d_%d_%d.cdnisa", bottomLeft.x, bottomLeft.y, size);
        }

        @Override
        public String toString() {
            return "Patch{" +
                    "bottomLeft=" + bottomLeft +
                    ", size=" + size +
                    ", dataVersion=" + dataVersion +
                    ", segments=" + (segments == null ? "null" : segments.size()) + '}';
        }
    }
}
