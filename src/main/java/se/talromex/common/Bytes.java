/*
 * Converts objects to and from bytes using standard Java serialization, writing through an
 * in-memory stream and reading back from one.
 */
package se.talromex.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Bytes {

	// Serializes an object with Java serialization
	public static byte[] toByteArray(Object object) throws IOException
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(object);
		oos.flush();
		oos.close();
		baos.close();
		
		// The buffer is read after close, which works because closing a ByteArrayOutputStream
		// keeps its contents.
		return baos.toByteArray();
	}
	
	/**
	 * This is an instance method, so a Bytes object is needed to call it.
	 */
	public Object toObject(byte[] bytes) throws IOException, ClassNotFoundException
	{
		final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		final ObjectInputStream ois = new ObjectInputStream(bais);
		return ois.readObject();
	}
}
