/*
 * Gives caches JSON persistence to a file and an age derived from the last fetch time. load fills
 * this object in place from the file and save writes it back, both while holding a lock on the
 * cache. Subclasses adjust the mapping through the two parameterize hooks. A non-persistent cache
 * skips both operations.
 */
package se.talromex.core.client.cache;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GenericCache<T> implements Cache {
    /**
     * Epoch millis of the last fetch; 0 means never.
     */
    protected long lastFetchTime = 0;

    /**
     * Returns true for a non-persistent cache without reading anything, and false for a missing
     * file or any read error, which is logged. lastFetchTime takes the file's modification time,
     * so age counts from the last save.
     */
    @Override
    public boolean load(String path) {
        JSONDeserializer deserializer;
        
        if (!isPersistent())
            return true;
        
        File f = new File(path);
        if (!f.exists())
            return false;
        try {
            synchronized (this) {
                lastFetchTime = f.lastModified();
                deserializer = new JSONDeserializer();
                try (FileInputStream fis = new FileInputStream(path)) {
                    parameterizeDeserializer(deserializer)
                            .deserializeInto(new InputStreamReader(fis, "UTF-8"), this);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger("CDN.GenericCache").log(Level.SEVERE, null, ex);
            return false;
        }
        
        return true;
    }
    
    /**
     * Leaves out restClient, resource and the computed getters age, empty and persistent, so they
     * are neither written nor read back.
     */
    @Override
    public void save(String path) throws IOException {
        JSONSerializer serializer;
        
        if (!isPersistent())
            return;
        
        serializer = new JSONSerializer();
        
        synchronized (this) {
            try (FileOutputStream fos = new FileOutputStream(path);
                    OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8")) {
                serializer.exclude("resource", "restClient", "age", "empty", "persistent");
                parameterizeSerializer(serializer).deepSerialize(this, osw);
                osw.close();
                fos.close();
            }
        }
    }

    /**
     * Long.MAX_VALUE when never fetched, so the cache compares as older than any finite limit.
     */
    @Override
    public final long getAge() {
        return lastFetchTime == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - lastFetchTime;
    }

    /**
     * Gets the time when this cache last fetched its entities.
     * 
     * @return the epoch millis of the last fetch
     */
    public long getLastFetchTime() {
        return lastFetchTime;
    }
    
    /**
     * True if we want to save the cache.
     */
    @Override
    public boolean isPersistent() {
        return true;
    }

    protected JSONDeserializer parameterizeDeserializer(JSONDeserializer deser) {
        return deser;
    }
    
    protected JSONSerializer parameterizeSerializer(JSONSerializer ser) {
        return ser;
    }
}
