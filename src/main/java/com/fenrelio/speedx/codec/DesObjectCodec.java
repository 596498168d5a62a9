/*
 * Turns a Serializable object into a DES-encrypted Base64 string and back. encryptObject seals the
 * object in a SealedObject with a DES cipher, Java-serializes that, and Base64-encodes the bytes.
 * decryptObject runs the same chain in reverse with a cipher built from the same key bytes. Every
 * failure is printed and rethrown as a RuntimeException with no message or cause.
 */
package com.fenrelio.speedx.codec;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DesObjectCodec
{
	private DesObjectCodec()
	{
	}
	
	private static String serializeToString(Serializable object)
	{
		try
		{
			Base64EncodingStream stream = new Base64EncodingStream();
			
			ObjectOutputStream oos = new ObjectOutputStream(stream);
			oos.writeObject(object);
			
			return stream.toBase64String();
		}
		
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException();
		}
	}
	
	private static Object deserializeFromString(String encoded)
	{
		try
		{
			ObjectInputStream ois = new ObjectInputStream(new Base64DecodingStream(encoded))
			{
				// Only SealedObject and byte[] class descriptors may be resolved from this stream.
				// Any other class name stops the read with InvalidClassException, which becomes a
				// RuntimeException below.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					String name = desc.getName();
					if(!SealedObject.class.getName().equals(name) && !byte[].class.getName().equals(name))
					{
						throw new InvalidClassException(name, "Unexpected class in sealed data");
					}
					return super.resolveClass(desc);
				}
			};
			return ois.readObject();
		}
		
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException();
		}
	}
	
	public static String encryptObject(Serializable object, byte[] key)
	{
		try
		{
			Cipher desCipher = Cipher.getInstance("DES");
			
			// DESKeySpec uses the first 8 bytes of key, so key must hold at least 8 bytes, and
			// decryption must use the same 8.
			desCipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			return serializeToString(new SealedObject(object, desCipher));
		}
		
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException();
		}
	}
	
	public static Object decryptObject(String encoded, byte[] key)
	{
		try
		{
			SealedObject sealedObject = (SealedObject)deserializeFromString(encoded);
			Object result = null;
			
			// A stream that holds a null reference gives null without building a cipher.
			if(sealedObject != null)
			{
				Cipher desCipher = Cipher.getInstance("DES");
				
				desCipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
				result = sealedObject.getObject(desCipher);
			}
			
			return result;
		}
		
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException();
		}
	}
}
