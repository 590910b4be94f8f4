/*
 * Packs a QueueMessage into one length-prefixed byte array and reads it back. serialize writes the
 * operation, the data, the Java-serialized headers and the table name, each after a 4-byte length,
 * then the 8-byte timestamp. It then passes the array through MiscTool's useRed. deserialize
 * passes its input through useBlue and reads the fields back in the same order. One shared
 * instance is reached through get().
 */
package com.normerix.haproc.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

public class QueueMessageSerializer implements HAProcSerializer<QueueMessage, byte[]> {

	private static final long serialVersionUID = 5976885140800487520L;
	/**
	 * Single shared instance; it has no fields of its own, so one object serves every caller.
	 */
	private final static QueueMessageSerializer INSTANCE = new QueueMessageSerializer();
	public final static Log logger = LogFactory.getLog(QueueMessageSerializer.class);


	
	public final static QueueMessageSerializer get() {
		return INSTANCE;
	}

	
	/**
	 * Inserted long timeInMillis as the last value into the buffer.  
	 * 
	 * This long value should be used to determine a timestamp for when the message was initially received for HA processing
	 * 
	 */
	@Override
	public byte[] serialize(@Nonnull final QueueMessage qm) {
		// getBytes here and new String in deserialize both use the platform default charset, so
		// both ends must share it.
		byte[] operation = qm.getOperation().getBytes();
		byte[] data = qm.getTxnData();
		
		// Serializing the headers	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		 oos.writeObject(qm.getHeaders());
		 oos.close();
		baos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// If writing the headers fails, the trace is printed and whatever bytes were written so
		// far are used as the headers block.
		byte[] headers = baos.toByteArray();  
		byte[] tableName = qm.getTableName().getBytes();
		
		// The 8 bytes are for timeInMillis, the 20 bytes hold the four length ints plus spare room
		int buffer_len = operation.length + data.length + headers.length + tableName.length + 8 + 20;
		// Example: an operation of 10 bytes, data of 100, headers of 80 and a table name of 5 give
		// 10+100+80+5+8+20 = 223 bytes. The four length ints use 16 of the 20, so 4 zero bytes
		// follow the timestamp.
		ByteBuffer buf = ByteBuffer.wrap(new byte[buffer_len]);
		
		// Put order matters
		buf.putInt(operation.length);
		buf.put(operation);
		
		buf.putInt(data.length);
		buf.put(data);
		
		buf.putInt(headers.length);
		buf.put(headers);

		buf.putInt(tableName.length);
		buf.put(tableName);

		buf.putLong(qm.getTimeInMillis());
				
		try {
			// On any listed exception the stack trace is printed and serialize returns null, so
			// callers must handle a null result.
			return MiscTool.getInstance().useRed(buf.array());
		} catch (DataLengthException | ShortBufferException | IllegalBlockSizeException | BadPaddingException
				| IllegalStateException | InvalidCipherTextException | IOException e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	@Override
	public QueueMessage deserialize(byte[] obj) {
		
		byte[] blued = null;
		try {
			blued = MiscTool.getInstance().useBlue(obj);
		} catch (DataLengthException | ShortBufferException | IllegalBlockSizeException | BadPaddingException
				| IllegalStateException | InvalidCipherTextException | IOException e) {
			// A failure in useBlue becomes an IllegalArgumentException that keeps the cause.
			throw new IllegalArgumentException("Could not decrypt the queue message", e);
		}
		
		ByteBuffer buf = ByteBuffer.wrap(blued);
		
		// Get operation first
		int opsLength = buf.getInt();
		// Each length is read just before its bytes. A length larger than what remains makes
		// buf.get throw BufferUnderflowException, and a negative one makes the array allocation
		// throw.
		byte[] operation = new byte[opsLength];
		buf.get(operation);

		// Get data
		int dataLength = buf.getInt();
		byte[] data = new byte[dataLength];
		buf.get(data);

		// Get headers
		int headerLength = buf.getInt();
		byte[] headerBytes = new byte[headerLength];
		buf.get(headerBytes);

		// Get table name
		int tableNameLength = buf.getInt();
		byte[] tableName = new byte[tableNameLength];
		buf.get(tableName);
		
		// Get the time in ms with protection layer
		// Older messages may not carry the timestamp, so it is read only when present
		long timeInMillis = System.currentTimeMillis();
		if (buf.hasRemaining())
			timeInMillis = buf.getLong();
		
		ByteArrayInputStream bais = new ByteArrayInputStream(headerBytes);
		Map<String,String> headers = null;
		try {
			 ObjectInputStream ois = new ObjectInputStream(bais) {
				 @Override
				 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					 String name = desc.getName();
					 // Only the HashMap and String class descriptors resolve. Any other class in
					 // the header stream raises InvalidClassException, which the catch below
					 // prints, leaving headers null.
					 if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
						 throw new InvalidClassException(name, "Unexpected class in message headers");
					 }
					 return super.resolveClass(desc);
				 }
			 };
			 // Unchecked cast; the class filter above only lets HashMap and String through.
			 headers = (Map<String, String>)ois.readObject();
			 ois.close();
			 bais.close();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return new QueueMessage(new String(operation), data, headers, new String(tableName), timeInMillis);
	}
}
