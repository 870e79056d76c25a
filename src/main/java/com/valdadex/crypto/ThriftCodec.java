/*
 * Converts LockedObject to and from bytes using Thrift's binary protocol. deserialize can read
 * what serialize writes only while both use the same protocol factory.
 */
package com.valdadex.crypto;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;

public class ThriftCodec {

	public byte[] serialize(LockedObject object) throws TException {
		// A new serializer per call means no state is shared between calls.
		TSerializer serializer = new TSerializer(new TBinaryProtocol.Factory());
		return serializer.serialize(object);
	}

	public LockedObject deserialize(byte[] objectByte) throws TException {
		TDeserializer deserializer = new TDeserializer(new TBinaryProtocol.Factory());
		// Fields are read into a fresh object, so nothing carries over from earlier results.
		LockedObject obj = new LockedObject();
		deserializer.deserialize(obj, objectByte);
		return obj;
	}
}
