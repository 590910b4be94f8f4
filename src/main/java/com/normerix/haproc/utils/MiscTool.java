/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with padding, using a key derived by
 * SHA-256 from a built-in passphrase, and offers a command-line tool that writes sample
 * QueueMessages to a MapDB queue file or reads them back. Each thread gets its own instance
 * because the ciphers, buffers and counters are fields reused by every call. useRed sends input
 * through the encrypting cipher and useBlue through the decrypting one, both via process.
 */
package com.normerix.haproc.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.mapdb.DB;
import org.mapdb.DBMaker;

public class MiscTool {
	public static ThreadLocal<MiscTool> instance = new ThreadLocal<MiscTool>() {
        @Override
        protected MiscTool initialValue() {
            return new MiscTool();
        }
    } ;

    public static synchronized MiscTool getInstance() {
        return instance.get() ;
    }

    private PaddedBufferedBlockCipher encryptor = null;
    private PaddedBufferedBlockCipher decryptor = null;
    /**
     * Input is read one 16-byte block at a time, and outBuffer has room for far more than one
     * block or the final padded output.
     */
    private byte[] readBuffer = new byte[16];
    private byte[] outBuffer = new byte[512];
    
    private byte[] key = null ;
    private byte[] iv = null;
    
    private int noBytesRead = 0;
	private int noBytesProcessed = 0;
	private InputStream input;
	private ByteArrayOutputStream output;
  
	private static final int blockSize = 16;
    	
    public MiscTool()  {
    		try {
    			MessageDigest digester = null;
    			try {
    				digester = MessageDigest.getInstance("SHA-256");
    				digester.update(String.valueOf("<encryption-passphrase>").getBytes("UTF-8"));
    			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
    				e.printStackTrace();
    			}
    			// SHA-256 yields 32 bytes, so the engine runs AES with a 256-bit key.
    			key = new KeyParameter(digester.digest()).getKey();
        
    			// One cipher block long, as CBC requires.
    			iv = new byte[blockSize];
        	
    			initColors();
    		} catch(Throwable e) {
    			e.printStackTrace() ;
    		}
    }
    	           
    /**
     * Builds both ciphers from key and iv; the padded wrapper defaults to PKCS7 padding.
     */
    public void initColors() { 
        encryptor = new PaddedBufferedBlockCipher(
                        new CBCBlockCipher( new AESFastEngine()));

        decryptor = new PaddedBufferedBlockCipher(
                        new CBCBlockCipher( new AESFastEngine()));

        ParametersWithIV keyParams = new ParametersWithIV(new KeyParameter(key), iv);
         
        encryptor.init(true, keyParams );
        decryptor.init(false, keyParams);
    }
    
	public byte[] useRed(byte[] in) throws 
	ShortBufferException, IllegalBlockSizeException, BadPaddingException, DataLengthException, IllegalStateException, InvalidCipherTextException, IOException {
			return process(in, encryptor);
	}
	
	public byte[] useBlue(byte[] in) throws 
	ShortBufferException, IllegalBlockSizeException, BadPaddingException, DataLengthException, IllegalStateException, InvalidCipherTextException, IOException {
			return process(in, decryptor) ;
	}	
	
	/**
	 * Worked example when encrypting: 20 bytes are read as 16 then 4; the first block is held
	 * back, the second call emits 16, and doFinal pads the last 4 to 16, giving 32. Exactly 16
	 * bytes also gives 32, and empty input gives one 16-byte padding block.
	 */
	private byte[] process(byte[] in, PaddedBufferedBlockCipher cipher) throws 
	ShortBufferException, IllegalBlockSizeException, BadPaddingException, DataLengthException, IllegalStateException, InvalidCipherTextException, IOException {
        this.noBytesRead = 0;
    	this.noBytesProcessed = 0;
    	input = new ByteArrayInputStream(in);
    	output = new ByteArrayOutputStream();
        	        	
    	while ((noBytesRead = input.read(readBuffer)) >= 0) {
    		// The padded cipher keeps the last block back in case it is the final one, so this may
    		// return 0 bytes.
    		noBytesProcessed = cipher.processBytes(readBuffer, 0, noBytesRead, outBuffer, 0);
    		output.write(outBuffer,0,noBytesProcessed);
    	}

    	// Flushes the held block with padding added or, when decrypting, removed; bad padding
    	// throws InvalidCipherTextException. doFinal also resets the cipher for the next call.
    	noBytesProcessed = cipher.doFinal(outBuffer, 0);
    	output.write(outBuffer,0, noBytesProcessed);
    	output.flush();
    	input.close();
    	output.close();
    	return output.toByteArray();
    }
    
    /**
     * Needs one argument: backup, in any case, writes ten sample messages to the queue file;
     * anything else reads them back and prints their fields.
     */
    public static void main(String[] args) throws InterruptedException {
        String fileName = "c:\\1GAIA\\QUEUEDIR\\all_M.gpudb" ;
        
        new MiscTool() ;
        if( args[0].equalsIgnoreCase("backup")) {
        	System.out.println("In Backup mode........") ;
	        File file = new File(fileName) ;
			file.getParentFile().mkdirs()  ;
			DB db = DBMaker.newFileDB(file).
					compressionEnable().
					closeOnJvmShutdown().
					cacheDisable().
					transactionDisable().
					make() ;
        	for( int ii = 0 ; ii < 10 ; ii++ ) {
        		byte[] s = ("I w;alskfja;slkf jas;dfaosi f" + ii).getBytes() ;
        		
        	        QueueMessage qm = new QueueMessage("OPS", s, new HashMap<>(), "XXXXXXX", System.currentTimeMillis()) ;
        	        
    				System.out.println("qm data size: " + s.length) ;
    				byte[] out = null ;
    				try {
    					out = qm.serialize() ;
    				} catch(Exception e) {
    					e.printStackTrace() ;
    				}
    				System.out.println("Encrypted size: " + out.length) ;

    				BlockingQueue<byte[]> queue = db.getQueue("gpudb") ;
    				queue.put(out);
        	}
        } else {
        	System.out.println("In Restore mode........") ;
    		DB db = DBMaker.newFileDB(new File(fileName)).
    				compressionEnable().
    				closeOnJvmShutdown().
    				cacheDisable().
    				make() ;
    		BlockingQueue<byte[]> queue = db.getQueue("gpudb");
    		QueueMessageSerializer qms = QueueMessageSerializer.get();
    		// poll returns null once the queue is empty, which ends the loop.
    		for( byte[] temp = queue.poll() ; temp != null ; temp = queue.poll() ) {
    			QueueMessage decrypt = qms.deserialize(temp);

    			System.out.println("Data length: " + decrypt.getTxnData().length) ;
    			System.out.println("Ops data: " + decrypt.getOperation()) ;
    			System.out.println("Table data: " + decrypt.getTableName()) ;
    			System.out.println("Header size: " + decrypt.getHeaders().size()) ;
    			System.out.println("Queue item timestamp: " + decrypt.getTimeInMillis()) ;
    		}

    		// Transactions are on in this mode, so rollback discards the polls and leaves the
    		// file's queue as it was.
    		db.rollback();  
    	}
    }
}
