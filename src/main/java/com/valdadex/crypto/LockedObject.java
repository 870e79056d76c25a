/*
 * Holds one encrypted payload together with the numbers and byte strings that describe how it was
 * encrypted and by whom, and turns it to and from bytes with the Apache Thrift library. Four
 * values are required (encryptedData plus the version, encryptionPolicy and encryptionMode
 * integers) and nine are optional, each tagged with a fixed wire id. Presence is tracked in two
 * ways: byte and string fields count as set when non-null, while each primitive field has its own
 * bit in one shared byte. read and write pick a nested scheme from the protocol in use. The
 * standard scheme writes tagged fields and checks the required ones after reading, while the tuple
 * scheme writes an untagged fixed-order stream led by a bitset of the optional fields. Java
 * serialization goes through the same path using the compact protocol.
 */
package com.valdadex.crypto;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

public class LockedObject implements Serializable, Cloneable, Comparable<LockedObject>, TBase<LockedObject, LockedObject.FieldId> {
  /**
   * Struct descriptor handed to writeStructBegin by the standard scheme's write.
   */
  private static final TStruct STRUCT_DESC = new TStruct("LockedObject");

  /**
   * Field headers for the standard scheme. Each pairs the name, the wire type the reader checks
   * before accepting a value, and the numeric id the reader's switch matches on. Changing an id
   * means data written with the old id is skipped on read.
   */
  private static final TField ENCRYPTED_DATA_FIELD = new TField("encryptedData", TType.STRING, (short)1);
  private static final TField VERSION_FIELD = new TField("version", TType.I32, (short)2);
  private static final TField ENCRYPTION_POLICY_FIELD = new TField("encryptionPolicy", TType.I32, (short)3);
  private static final TField ENCRYPTION_MODE_FIELD = new TField("encryptionMode", TType.I32, (short)4);
  private static final TField IV_FIELD = new TField("iv", TType.STRING, (short)5);
  private static final TField GROUP_ID_FIELD = new TField("groupId", TType.STRING, (short)6);
  private static final TField KEY_GENERATION_POLICY_FIELD = new TField("keyGenerationPolicy", TType.I32, (short)7);
  private static final TField ENCRYPTED_DEK_FIELD = new TField("encryptedDEK", TType.STRING, (short)8);
  private static final TField CHAIN_KGPRANDOM_NO_FIELD = new TField("chainKGPRandomNo", TType.I64, (short)9);
  private static final TField ITERATION_NUMBER_FIELD = new TField("iterationNumber", TType.I32, (short)10);
  private static final TField SENDER_ID_FIELD = new TField("senderId", TType.I32, (short)11);
  private static final TField RECIPIENT_ID_FIELD = new TField("recipientId", TType.I32, (short)12);
  /**
   * Id 13 is not used, so senderDetail is 14 here, in FieldId and in the read switch; all three
   * must stay in step.
   */
  private static final TField SENDER_DETAIL_FIELD = new TField("senderDetail", TType.STRING, (short)14);


  /**
   * Maps the scheme class a protocol reports to the factory for this struct's matching scheme.
   * read and write look it up on every call, so a protocol whose scheme is neither class finds no
   * entry.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new LockedObjectStandardSchemeFactory());
    schemes.put(TupleScheme.class, new LockedObjectTupleSchemeFactory());
  }

  /**
   * Required payload bytes; null means unset, and validate rejects null before any standard write
   * and after any standard read.
   */
  public ByteBuffer encryptedData;
  /**
   * version, encryptionPolicy and encryptionMode hold 0 when never set, so whether they were given
   * is known only from their bits in __isset_bitfield.
   */
  public int version;
  public int encryptionPolicy;
  public int encryptionMode;
  /**
   * Optional byte and string fields (iv, groupId, encryptedDEK, senderDetail) use null for unset.
   * The remaining optional primitives rely on their isset bits, like the required integers.
   */
  public ByteBuffer iv;
  public String groupId;
  public int keyGenerationPolicy;
  public ByteBuffer encryptedDEK;
  public long chainKGPRandomNo;
  public int iterationNumber;
  public int senderId;
  public int recipientId;
  public String senderDetail;

  /**
   * Names each field with its wire id for generic access through setFieldValue, getFieldValue,
   * isSet and metaDataMap.
   */
  public enum FieldId implements TFieldIdEnum {
    ENCRYPTED_DATA((short)1, "encryptedData"),
    VERSION((short)2, "version"),
    ENCRYPTION_POLICY((short)3, "encryptionPolicy"),
    ENCRYPTION_MODE((short)4, "encryptionMode"),
    IV((short)5, "iv"),
    GROUP_ID((short)6, "groupId"),
    KEY_GENERATION_POLICY((short)7, "keyGenerationPolicy"),
    ENCRYPTED_DEK((short)8, "encryptedDEK"),
    CHAIN_KGPRANDOM_NO((short)9, "chainKGPRandomNo"),
    ITERATION_NUMBER((short)10, "iterationNumber"),
    SENDER_ID((short)11, "senderId"),
    RECIPIENT_ID((short)12, "recipientId"),
    SENDER_DETAIL((short)14, "senderDetail");

    /**
     * Index from field name to constant, filled once when the enum class loads.
     */
    private static final Map<String, FieldId> byName = new HashMap<String, FieldId>();
    private final short thriftId;
    private final String fieldName;

    static {
      // Built from each constant's own name string, so if two constants shared a name the later
      // one would replace the earlier in the map.
      for (FieldId field : EnumSet.allOf(FieldId.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Turns a wire id into its constant. Any id without a case, including 13, 0 and negatives,
     * yields null, which fieldForId passes on to its caller.
     */
    public static FieldId findByThriftId(int thriftId) {
      switch(thriftId) {
        case 1: 
          return ENCRYPTED_DATA;
        case 2: 
          return VERSION;
        case 3: 
          return ENCRYPTION_POLICY;
        case 4: 
          return ENCRYPTION_MODE;
        case 5: 
          return IV;
        case 6: 
          return GROUP_ID;
        case 7: 
          return KEY_GENERATION_POLICY;
        case 8: 
          return ENCRYPTED_DEK;
        case 9: 
          return CHAIN_KGPRANDOM_NO;
        case 10: 
          return ITERATION_NUMBER;
        case 11: 
          return SENDER_ID;
        case 12: 
          return RECIPIENT_ID;
        case 14:  // SENDER_DETAIL
          return SENDER_DETAIL;
        default:
          return null;
      }
    }

    /**
     * Each constant keeps the id and name it was declared with; getThriftFieldId and getFieldName
     * just return them.
     */
    FieldId(short thriftId, String fieldName) {
      this.thriftId = thriftId;
      this.fieldName = fieldName;
    }

    @Override
    public short getThriftFieldId() {
      return thriftId;
    }

    @Override
    public String getFieldName() {
      return fieldName;
    }
  }

  // Bit positions in __isset_bitfield for the primitive fields
  private static final int __VERSION_ISSET_ID = 0;
  private static final int __ENCRYPTIONPOLICY_ISSET_ID = 1;
  private static final int __ENCRYPTIONMODE_ISSET_ID = 2;
  private static final int __KEYGENERATIONPOLICY_ISSET_ID = 3;
  private static final int __CHAINKGPRANDOMNO_ISSET_ID = 4;
  private static final int __ITERATIONNUMBER_ISSET_ID = 5;
  private static final int __SENDERID_ISSET_ID = 6;
  private static final int __RECIPIENTID_ISSET_ID = 7;
  /**
   * One bit per primitive field, at the positions above. Ids 0 to 7 use all eight bits of the
   * byte, so another primitive field would need a wider type. Object fields have no bit here.
   */
  private byte __isset_bitfield = 0;
  /**
   * Lists the optional fields in id order, which is the same order as bits 0 to 8 of the tuple
   * scheme's presence bitset.
   */
  private static final FieldId[] optionals = new FieldId[]{FieldId.IV, FieldId.GROUP_ID, FieldId.KEY_GENERATION_POLICY, FieldId.ENCRYPTED_DEK, FieldId.CHAIN_KGPRANDOM_NO, FieldId.ITERATION_NUMBER, FieldId.SENDER_ID, FieldId.RECIPIENT_ID, FieldId.SENDER_DETAIL};
  /**
   * Read-only description of every field, registered under this class in the static block below.
   */
  public static final Map<FieldId, FieldMetaData> metaDataMap;

  static {
    // In each FieldMetaData, the byte 1 marks a required field and 2 an optional one, using
    // Thrift's requirement codes. The true flag on STRING values marks them as binary rather than
    // text, which holds for encryptedData, iv and encryptedDEK.
    Map<FieldId, FieldMetaData> tmpMap = new EnumMap<FieldId, FieldMetaData>(FieldId.class);
    tmpMap.put(FieldId.ENCRYPTED_DATA, new FieldMetaData("encryptedData", (byte)1, 
        new FieldValueMetaData(TType.STRING, true)));
    tmpMap.put(FieldId.VERSION, new FieldMetaData("version", (byte)1, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(FieldId.ENCRYPTION_POLICY, new FieldMetaData("encryptionPolicy", (byte)1, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(FieldId.ENCRYPTION_MODE, new FieldMetaData("encryptionMode", (byte)1, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(FieldId.IV, new FieldMetaData("iv", (byte)2, 
        new FieldValueMetaData(TType.STRING, true)));
    tmpMap.put(FieldId.GROUP_ID, new FieldMetaData("groupId", (byte)2, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(FieldId.KEY_GENERATION_POLICY, new FieldMetaData("keyGenerationPolicy", (byte)2, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(FieldId.ENCRYPTED_DEK, new FieldMetaData("encryptedDEK", (byte)2, 
        new FieldValueMetaData(TType.STRING, true)));
    tmpMap.put(FieldId.CHAIN_KGPRANDOM_NO, new FieldMetaData("chainKGPRandomNo", (byte)2, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(FieldId.ITERATION_NUMBER, new FieldMetaData("iterationNumber", (byte)2, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(FieldId.SENDER_ID, new FieldMetaData("senderId", (byte)2, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(FieldId.RECIPIENT_ID, new FieldMetaData("recipientId", (byte)2, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(FieldId.SENDER_DETAIL, new FieldMetaData("senderDetail", (byte)2, 
        new FieldValueMetaData(TType.STRING)));
    // Wrapped unmodifiable before publication so callers cannot alter the shared description.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map with Thrift's global metadata registry, keyed by this class.
    FieldMetaData.addStructMetaDataMap(LockedObject.class, metaDataMap);
  }

  /**
   * Leaves every field unset: object fields null, primitives 0, and all isset bits clear.
   */
  public LockedObject() {
  }

  /**
   * The bitfield is copied first, so every primitive carries the same set or unset state.
   * Primitive values are copied whether set or not, byte buffers go through copyBinary, and
   * strings are assigned directly since Java strings are immutable.
   */
  public LockedObject(LockedObject other) {
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetEncryptedData()) {
      this.encryptedData = org.apache.thrift.TBaseHelper.copyBinary(other.encryptedData);;
    }
    this.version = other.version;
    this.encryptionPolicy = other.encryptionPolicy;
    this.encryptionMode = other.encryptionMode;
    if (other.isSetIv()) {
      this.iv = org.apache.thrift.TBaseHelper.copyBinary(other.iv);;
    }
    if (other.isSetGroupId()) {
      this.groupId = other.groupId;
    }
    this.keyGenerationPolicy = other.keyGenerationPolicy;
    if (other.isSetEncryptedDEK()) {
      this.encryptedDEK = org.apache.thrift.TBaseHelper.copyBinary(other.encryptedDEK);;
    }
    this.chainKGPRandomNo = other.chainKGPRandomNo;
    this.iterationNumber = other.iterationNumber;
    this.senderId = other.senderId;
    this.recipientId = other.recipientId;
    if (other.isSetSenderDetail()) {
      this.senderDetail = other.senderDetail;
    }
  }

  /**
   * Delegates to the copy constructor above.
   */
  @Override
  public LockedObject deepCopy() {
    return new LockedObject(this);
  }

  /**
   * Returns the object to its constructed state, with every bit cleared and each value zeroed or
   * nulled. A later standard write then fails validate until encryptedData is set again.
   */
  @Override
  public void clear() {
    this.encryptedData = null;
    setVersionIsSet(false);
    this.version = 0;
    setEncryptionPolicyIsSet(false);
    this.encryptionPolicy = 0;
    setEncryptionModeIsSet(false);
    this.encryptionMode = 0;
    this.iv = null;
    this.groupId = null;
    setKeyGenerationPolicyIsSet(false);
    this.keyGenerationPolicy = 0;
    this.encryptedDEK = null;
    setChainKGPRandomNoIsSet(false);
    this.chainKGPRandomNo = 0;
    setIterationNumberIsSet(false);
    this.iterationNumber = 0;
    setSenderIdIsSet(false);
    this.senderId = 0;
    setRecipientIdIsSet(false);
    this.recipientId = 0;
    this.senderDetail = null;
  }

  /**
   * Each call passes a right-sized buffer back through the ByteBuffer setter, so the field is
   * reassigned. The array returned is the backing array of the buffer then stored, or null when
   * encryptedData is null afterwards.
   */
  public byte[] getEncryptedData() {
    setEncryptedData(org.apache.thrift.TBaseHelper.rightSize(encryptedData));
    return encryptedData == null ? null : encryptedData.array();
  }

  /**
   * Copies the array with Arrays.copyOf before wrapping, so later changes to the caller's array do
   * not reach this object. null unsets the field, and this is returned for chaining.
   */
  public LockedObject setEncryptedData(byte[] encryptedData) {
    this.encryptedData = encryptedData == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(encryptedData, encryptedData.length));
    return this;
  }

  /**
   * Buffer form, used by setFieldValue; the value goes through copyBinary and this is returned for
   * chaining.
   */
  public LockedObject setEncryptedData(ByteBuffer encryptedData) {
    this.encryptedData = org.apache.thrift.TBaseHelper.copyBinary(encryptedData);
    return this;
  }

  /**
   * Unsetting a binary field just nulls it; there is no bit to clear.
   */
  public void unsetEncryptedData() {
    this.encryptedData = null;
  }

  /** Returns true if field encryptedData is set (has been assigned a value) and false otherwise */
  public boolean isSetEncryptedData() {
    return this.encryptedData != null;
  }

  /**
   * Passing true does nothing, because presence of this field is its non-null value; only false
   * has an effect, nulling it.
   */
  public void setEncryptedDataIsSet(boolean value) {
    if (!value) {
      this.encryptedData = null;
    }
  }

  /**
   * Returns the stored value even when unset, in which case it is 0 or whatever was last set
   * before unsetVersion.
   */
  public int getVersion() {
    return this.version;
  }

  /**
   * Stores the value and sets bit 0 together. Assigning the public field directly leaves the bit
   * unchanged, so isSetVersion would stay false.
   */
  public LockedObject setVersion(int version) {
    this.version = version;
    setVersionIsSet(true);
    return this;
  }

  /**
   * Clears only the bit. The old value stays in the field and is still written by both schemes,
   * since they write version unconditionally.
   */
  public void unsetVersion() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VERSION_ISSET_ID);
  }

  /**
   * True only after setVersion, setVersionIsSet(true), setFieldValue or a read has marked bit 0.
   */
  public boolean isSetVersion() {
    return EncodingUtils.testBit(__isset_bitfield, __VERSION_ISSET_ID);
  }

  /**
   * Sets or clears bit 0 without touching the value.
   */
  public void setVersionIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VERSION_ISSET_ID, value);
  }

  /**
   * Same pattern as version, on bit 1; the value is returned even when the bit is clear.
   */
  public int getEncryptionPolicy() {
    return this.encryptionPolicy;
  }

  /**
   * Stores the value and marks bit 1 in one step.
   */
  public LockedObject setEncryptionPolicy(int encryptionPolicy) {
    this.encryptionPolicy = encryptionPolicy;
    setEncryptionPolicyIsSet(true);
    return this;
  }

  /**
   * Clearing bit 1 keeps the value, which both writers still emit because this field is required.
   */
  public void unsetEncryptionPolicy() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ENCRYPTIONPOLICY_ISSET_ID);
  }

  public boolean isSetEncryptionPolicy() {
    return EncodingUtils.testBit(__isset_bitfield, __ENCRYPTIONPOLICY_ISSET_ID);
  }

  public void setEncryptionPolicyIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ENCRYPTIONPOLICY_ISSET_ID, value);
  }

  /**
   * Same pattern as version, on bit 2.
   */
  public int getEncryptionMode() {
    return this.encryptionMode;
  }

  public LockedObject setEncryptionMode(int encryptionMode) {
    this.encryptionMode = encryptionMode;
    setEncryptionModeIsSet(true);
    return this;
  }

  /**
   * Clearing bit 2 keeps the value, and both writers still send it.
   */
  public void unsetEncryptionMode() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ENCRYPTIONMODE_ISSET_ID);
  }

  public boolean isSetEncryptionMode() {
    return EncodingUtils.testBit(__isset_bitfield, __ENCRYPTIONMODE_ISSET_ID);
  }

  public void setEncryptionModeIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ENCRYPTIONMODE_ISSET_ID, value);
  }

  /**
   * Same reassign-then-return behaviour as getEncryptedData, for the optional iv.
   */
  public byte[] getIv() {
    setIv(org.apache.thrift.TBaseHelper.rightSize(iv));
    return iv == null ? null : iv.array();
  }

  /**
   * Copies the caller's array; null leaves iv unset, so neither scheme writes it.
   */
  public LockedObject setIv(byte[] iv) {
    this.iv = iv == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(iv, iv.length));
    return this;
  }

  public LockedObject setIv(ByteBuffer iv) {
    this.iv = org.apache.thrift.TBaseHelper.copyBinary(iv);
    return this;
  }

  /**
   * Nulls iv, and both writers then leave it out.
   */
  public void unsetIv() {
    this.iv = null;
  }

  /** Returns true if field iv is set (has been assigned a value) and false otherwise */
  public boolean isSetIv() {
    return this.iv != null;
  }

  /**
   * Passing true has no effect; only false changes anything.
   */
  public void setIvIsSet(boolean value) {
    if (!value) {
      this.iv = null;
    }
  }

  /**
   * groupId is a plain string with null meaning unset.
   */
  public String getGroupId() {
    return this.groupId;
  }

  /**
   * An empty string counts as set and is written; only null is left out.
   */
  public LockedObject setGroupId(String groupId) {
    this.groupId = groupId;
    return this;
  }

  public void unsetGroupId() {
    this.groupId = null;
  }

  /** Returns true if field groupId is set (has been assigned a value) and false otherwise */
  public boolean isSetGroupId() {
    return this.groupId != null;
  }

  /**
   * As with the other object fields, passing true is a no-op.
   */
  public void setGroupIdIsSet(boolean value) {
    if (!value) {
      this.groupId = null;
    }
  }

  /**
   * Optional primitive on bit 3; returns 0, or the last value, when unset.
   */
  public int getKeyGenerationPolicy() {
    return this.keyGenerationPolicy;
  }

  /**
   * Marks bit 3 so that both writers include the field; writing the public field alone would not.
   */
  public LockedObject setKeyGenerationPolicy(int keyGenerationPolicy) {
    this.keyGenerationPolicy = keyGenerationPolicy;
    setKeyGenerationPolicyIsSet(true);
    return this;
  }

  /**
   * Clearing bit 3 drops the field from both writers while the old value stays in memory.
   */
  public void unsetKeyGenerationPolicy() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __KEYGENERATIONPOLICY_ISSET_ID);
  }

  public boolean isSetKeyGenerationPolicy() {
    return EncodingUtils.testBit(__isset_bitfield, __KEYGENERATIONPOLICY_ISSET_ID);
  }

  public void setKeyGenerationPolicyIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __KEYGENERATIONPOLICY_ISSET_ID, value);
  }

  /**
   * Same reassign-then-return behaviour as getEncryptedData.
   */
  public byte[] getEncryptedDEK() {
    setEncryptedDEK(org.apache.thrift.TBaseHelper.rightSize(encryptedDEK));
    return encryptedDEK == null ? null : encryptedDEK.array();
  }

  /**
   * Copies the caller's array; null unsets the field.
   */
  public LockedObject setEncryptedDEK(byte[] encryptedDEK) {
    this.encryptedDEK = encryptedDEK == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(encryptedDEK, encryptedDEK.length));
    return this;
  }

  public LockedObject setEncryptedDEK(ByteBuffer encryptedDEK) {
    this.encryptedDEK = org.apache.thrift.TBaseHelper.copyBinary(encryptedDEK);
    return this;
  }

  public void unsetEncryptedDEK() {
    this.encryptedDEK = null;
  }

  /** Returns true if field encryptedDEK is set (has been assigned a value) and false otherwise */
  public boolean isSetEncryptedDEK() {
    return this.encryptedDEK != null;
  }

  /**
   * Passing true is a no-op, since presence is the non-null buffer.
   */
  public void setEncryptedDEKIsSet(boolean value) {
    if (!value) {
      this.encryptedDEK = null;
    }
  }

  /**
   * 64-bit optional on bit 4, and the only I64 field in the struct.
   */
  public long getChainKGPRandomNo() {
    return this.chainKGPRandomNo;
  }

  /**
   * Marks bit 4 alongside the value.
   */
  public LockedObject setChainKGPRandomNo(long chainKGPRandomNo) {
    this.chainKGPRandomNo = chainKGPRandomNo;
    setChainKGPRandomNoIsSet(true);
    return this;
  }

  /**
   * Clearing bit 4 leaves the value in place but drops it from output, equals and hashCode.
   */
  public void unsetChainKGPRandomNo() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __CHAINKGPRANDOMNO_ISSET_ID);
  }

  public boolean isSetChainKGPRandomNo() {
    return EncodingUtils.testBit(__isset_bitfield, __CHAINKGPRANDOMNO_ISSET_ID);
  }

  public void setChainKGPRandomNoIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CHAINKGPRANDOMNO_ISSET_ID, value);
  }

  /**
   * Optional primitive on bit 5.
   */
  public int getIterationNumber() {
    return this.iterationNumber;
  }

  public LockedObject setIterationNumber(int iterationNumber) {
    this.iterationNumber = iterationNumber;
    setIterationNumberIsSet(true);
    return this;
  }

  /**
   * Clearing bit 5 removes the field from output, equality and hash while keeping the number.
   */
  public void unsetIterationNumber() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ITERATIONNUMBER_ISSET_ID);
  }

  public boolean isSetIterationNumber() {
    return EncodingUtils.testBit(__isset_bitfield, __ITERATIONNUMBER_ISSET_ID);
  }

  public void setIterationNumberIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ITERATIONNUMBER_ISSET_ID, value);
  }

  /**
   * Optional primitive on bit 6.
   */
  public int getSenderId() {
    return this.senderId;
  }

  public LockedObject setSenderId(int senderId) {
    this.senderId = senderId;
    setSenderIdIsSet(true);
    return this;
  }

  /**
   * Clearing bit 6 has the same effect as for the other optional primitives.
   */
  public void unsetSenderId() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SENDERID_ISSET_ID);
  }

  public boolean isSetSenderId() {
    return EncodingUtils.testBit(__isset_bitfield, __SENDERID_ISSET_ID);
  }

  public void setSenderIdIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SENDERID_ISSET_ID, value);
  }

  /**
   * Optional primitive on bit 7, the last bit of the byte.
   */
  public int getRecipientId() {
    return this.recipientId;
  }

  public LockedObject setRecipientId(int recipientId) {
    this.recipientId = recipientId;
    setRecipientIdIsSet(true);
    return this;
  }

  /**
   * Clearing bit 7 has the same effect as for the other optional primitives.
   */
  public void unsetRecipientId() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __RECIPIENTID_ISSET_ID);
  }

  public boolean isSetRecipientId() {
    return EncodingUtils.testBit(__isset_bitfield, __RECIPIENTID_ISSET_ID);
  }

  public void setRecipientIdIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __RECIPIENTID_ISSET_ID, value);
  }

  /**
   * Optional string with null meaning unset.
   */
  public String getSenderDetail() {
    return this.senderDetail;
  }

  /**
   * An empty string counts as set; only null is omitted.
   */
  public LockedObject setSenderDetail(String senderDetail) {
    this.senderDetail = senderDetail;
    return this;
  }

  public void unsetSenderDetail() {
    this.senderDetail = null;
  }

  /** Returns true if field senderDetail is set (has been assigned a value) and false otherwise */
  public boolean isSetSenderDetail() {
    return this.senderDetail != null;
  }

  /**
   * Passing true is a no-op.
   */
  public void setSenderDetailIsSet(boolean value) {
    if (!value) {
      this.senderDetail = null;
    }
  }

  /**
   * Generic setter: null unsets the field, otherwise the value is cast to the field's Java type.
   * Binary fields need a ByteBuffer (a byte[] fails the cast), int fields need an Integer and
   * chainKGPRandomNo needs a Long; a wrong type throws ClassCastException.
   */
  @Override
  public void setFieldValue(FieldId field, Object value) {
    switch (field) {
    case ENCRYPTED_DATA:
      if (value == null) {
        unsetEncryptedData();
      } else {
        setEncryptedData((ByteBuffer)value);
      }
      break;

    case VERSION:
      if (value == null) {
        unsetVersion();
      } else {
        setVersion((Integer)value);
      }
      break;

    case ENCRYPTION_POLICY:
      if (value == null) {
        unsetEncryptionPolicy();
      } else {
        setEncryptionPolicy((Integer)value);
      }
      break;

    case ENCRYPTION_MODE:
      if (value == null) {
        unsetEncryptionMode();
      } else {
        setEncryptionMode((Integer)value);
      }
      break;

    case IV:
      if (value == null) {
        unsetIv();
      } else {
        setIv((ByteBuffer)value);
      }
      break;

    case GROUP_ID:
      if (value == null) {
        unsetGroupId();
      } else {
        setGroupId((String)value);
      }
      break;

    case KEY_GENERATION_POLICY:
      if (value == null) {
        unsetKeyGenerationPolicy();
      } else {
        setKeyGenerationPolicy((Integer)value);
      }
      break;

    case ENCRYPTED_DEK:
      if (value == null) {
        unsetEncryptedDEK();
      } else {
        setEncryptedDEK((ByteBuffer)value);
      }
      break;

    case CHAIN_KGPRANDOM_NO:
      if (value == null) {
        unsetChainKGPRandomNo();
      } else {
        setChainKGPRandomNo((Long)value);
      }
      break;

    case ITERATION_NUMBER:
      if (value == null) {
        unsetIterationNumber();
      } else {
        setIterationNumber((Integer)value);
      }
      break;

    case SENDER_ID:
      if (value == null) {
        unsetSenderId();
      } else {
        setSenderId((Integer)value);
      }
      break;

    case RECIPIENT_ID:
      if (value == null) {
        unsetRecipientId();
      } else {
        setRecipientId((Integer)value);
      }
      break;

    case SENDER_DETAIL:
      if (value == null) {
        unsetSenderDetail();
      } else {
        setSenderDetail((String)value);
      }
      break;

    }
  }

  /**
   * Generic getter. Binary fields come back as byte[] through their getters, which also reassign
   * the stored buffer. Primitives come back boxed whether or not their bit is set, so use isSet to
   * tell 0 from absent.
   */
  @Override
  public Object getFieldValue(FieldId field) {
    switch (field) {
    case ENCRYPTED_DATA:
      return getEncryptedData();

    case VERSION:
      return Integer.valueOf(getVersion());

    case ENCRYPTION_POLICY:
      return Integer.valueOf(getEncryptionPolicy());

    case ENCRYPTION_MODE:
      return Integer.valueOf(getEncryptionMode());

    case IV:
      return getIv();

    case GROUP_ID:
      return getGroupId();

    case KEY_GENERATION_POLICY:
      return Integer.valueOf(getKeyGenerationPolicy());

    case ENCRYPTED_DEK:
      return getEncryptedDEK();

    case CHAIN_KGPRANDOM_NO:
      return Long.valueOf(getChainKGPRandomNo());

    case ITERATION_NUMBER:
      return Integer.valueOf(getIterationNumber());

    case SENDER_ID:
      return Integer.valueOf(getSenderId());

    case RECIPIENT_ID:
      return Integer.valueOf(getRecipientId());

    case SENDER_DETAIL:
      return getSenderDetail();

    }
    // Reached only if a constant has no case above; a null field fails earlier, inside the switch.
    throw new IllegalStateException();
  }

  /**
   * Answers by the same presence rules as the typed isSet methods: non-null for object fields, the
   * bit for primitives. null is rejected up front with IllegalArgumentException.
   */
  @Override
  public boolean isSet(FieldId field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case ENCRYPTED_DATA:
      return isSetEncryptedData();
    case VERSION:
      return isSetVersion();
    case ENCRYPTION_POLICY:
      return isSetEncryptionPolicy();
    case ENCRYPTION_MODE:
      return isSetEncryptionMode();
    case IV:
      return isSetIv();
    case GROUP_ID:
      return isSetGroupId();
    case KEY_GENERATION_POLICY:
      return isSetKeyGenerationPolicy();
    case ENCRYPTED_DEK:
      return isSetEncryptedDEK();
    case CHAIN_KGPRANDOM_NO:
      return isSetChainKGPRandomNo();
    case ITERATION_NUMBER:
      return isSetIterationNumber();
    case SENDER_ID:
      return isSetSenderId();
    case RECIPIENT_ID:
      return isSetRecipientId();
    case SENDER_DETAIL:
      return isSetSenderDetail();
    }
    throw new IllegalStateException();
  }

  /**
   * Anything that is not a LockedObject, including null, is unequal; otherwise the typed overload
   * decides.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof LockedObject)
      return this.equals((LockedObject)that);
    return false;
  }

  /**
   * Compares field by field in id order. For object fields and optional primitives, both sides
   * must agree on presence and, when present, on value; byte buffers use ByteBuffer.equals, which
   * compares the remaining bytes. version, encryptionPolicy and encryptionMode are treated as
   * always present, so only their values are compared and two objects that differ only in those
   * bits are equal.
   */
  public boolean equals(LockedObject that) {
    if (that == null)
      return false;

    boolean this_present_encryptedData = true && this.isSetEncryptedData();
    boolean that_present_encryptedData = true && that.isSetEncryptedData();
    if (this_present_encryptedData || that_present_encryptedData) {
      if (!(this_present_encryptedData && that_present_encryptedData))
        return false;
      if (!this.encryptedData.equals(that.encryptedData))
        return false;
    }

    // The constant true makes the presence test pass for both sides, leaving only the value
    // comparison.
    boolean this_present_version = true;
    boolean that_present_version = true;
    if (this_present_version || that_present_version) {
      if (!(this_present_version && that_present_version))
        return false;
      if (this.version != that.version)
        return false;
    }

    boolean this_present_encryptionPolicy = true;
    boolean that_present_encryptionPolicy = true;
    if (this_present_encryptionPolicy || that_present_encryptionPolicy) {
      if (!(this_present_encryptionPolicy && that_present_encryptionPolicy))
        return false;
      if (this.encryptionPolicy != that.encryptionPolicy)
        return false;
    }

    boolean this_present_encryptionMode = true;
    boolean that_present_encryptionMode = true;
    if (this_present_encryptionMode || that_present_encryptionMode) {
      if (!(this_present_encryptionMode && that_present_encryptionMode))
        return false;
      if (this.encryptionMode != that.encryptionMode)
        return false;
    }

    boolean this_present_iv = true && this.isSetIv();
    boolean that_present_iv = true && that.isSetIv();
    if (this_present_iv || that_present_iv) {
      if (!(this_present_iv && that_present_iv))
        return false;
      if (!this.iv.equals(that.iv))
        return false;
    }

    boolean this_present_groupId = true && this.isSetGroupId();
    boolean that_present_groupId = true && that.isSetGroupId();
    if (this_present_groupId || that_present_groupId) {
      if (!(this_present_groupId && that_present_groupId))
        return false;
      if (!this.groupId.equals(that.groupId))
        return false;
    }

    boolean this_present_keyGenerationPolicy = true && this.isSetKeyGenerationPolicy();
    boolean that_present_keyGenerationPolicy = true && that.isSetKeyGenerationPolicy();
    if (this_present_keyGenerationPolicy || that_present_keyGenerationPolicy) {
      if (!(this_present_keyGenerationPolicy && that_present_keyGenerationPolicy))
        return false;
      if (this.keyGenerationPolicy != that.keyGenerationPolicy)
        return false;
    }

    boolean this_present_encryptedDEK = true && this.isSetEncryptedDEK();
    boolean that_present_encryptedDEK = true && that.isSetEncryptedDEK();
    if (this_present_encryptedDEK || that_present_encryptedDEK) {
      if (!(this_present_encryptedDEK && that_present_encryptedDEK))
        return false;
      if (!this.encryptedDEK.equals(that.encryptedDEK))
        return false;
    }

    boolean this_present_chainKGPRandomNo = true && this.isSetChainKGPRandomNo();
    boolean that_present_chainKGPRandomNo = true && that.isSetChainKGPRandomNo();
    if (this_present_chainKGPRandomNo || that_present_chainKGPRandomNo) {
      if (!(this_present_chainKGPRandomNo && that_present_chainKGPRandomNo))
        return false;
      if (this.chainKGPRandomNo != that.chainKGPRandomNo)
        return false;
    }

    boolean this_present_iterationNumber = true && this.isSetIterationNumber();
    boolean that_present_iterationNumber = true && that.isSetIterationNumber();
    if (this_present_iterationNumber || that_present_iterationNumber) {
      if (!(this_present_iterationNumber && that_present_iterationNumber))
        return false;
      if (this.iterationNumber != that.iterationNumber)
        return false;
    }

    boolean this_present_senderId = true && this.isSetSenderId();
    boolean that_present_senderId = true && that.isSetSenderId();
    if (this_present_senderId || that_present_senderId) {
      if (!(this_present_senderId && that_present_senderId))
        return false;
      if (this.senderId != that.senderId)
        return false;
    }

    boolean this_present_recipientId = true && this.isSetRecipientId();
    boolean that_present_recipientId = true && that.isSetRecipientId();
    if (this_present_recipientId || that_present_recipientId) {
      if (!(this_present_recipientId && that_present_recipientId))
        return false;
      if (this.recipientId != that.recipientId)
        return false;
    }

    boolean this_present_senderDetail = true && this.isSetSenderDetail();
    boolean that_present_senderDetail = true && that.isSetSenderDetail();
    if (this_present_senderDetail || that_present_senderDetail) {
      if (!(this_present_senderDetail && that_present_senderDetail))
        return false;
      if (!this.senderDetail.equals(that.senderDetail))
        return false;
    }

    return true;
  }

  /**
   * Builds a list holding, per field in id order, a presence flag followed by the value when
   * present, and returns the list's hash. The three required integers always add true and their
   * value, matching equals, so equal objects get equal hashes.
   */
  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    // An absent field adds only false. For example, an object with encryptedData unset yields a
    // list one element shorter than one with it set.
    boolean present_encryptedData = true && (isSetEncryptedData());
    list.add(present_encryptedData);
    // ByteBuffer hashes its remaining bytes, so moving a stored buffer's position would change the
    // result.
    if (present_encryptedData)
      list.add(encryptedData);

    boolean present_version = true;
    list.add(present_version);
    if (present_version)
      list.add(version);

    boolean present_encryptionPolicy = true;
    list.add(present_encryptionPolicy);
    if (present_encryptionPolicy)
      list.add(encryptionPolicy);

    boolean present_encryptionMode = true;
    list.add(present_encryptionMode);
    if (present_encryptionMode)
      list.add(encryptionMode);

    boolean present_iv = true && (isSetIv());
    list.add(present_iv);
    if (present_iv)
      list.add(iv);

    boolean present_groupId = true && (isSetGroupId());
    list.add(present_groupId);
    if (present_groupId)
      list.add(groupId);

    boolean present_keyGenerationPolicy = true && (isSetKeyGenerationPolicy());
    list.add(present_keyGenerationPolicy);
    if (present_keyGenerationPolicy)
      list.add(keyGenerationPolicy);

    boolean present_encryptedDEK = true && (isSetEncryptedDEK());
    list.add(present_encryptedDEK);
    if (present_encryptedDEK)
      list.add(encryptedDEK);

    boolean present_chainKGPRandomNo = true && (isSetChainKGPRandomNo());
    list.add(present_chainKGPRandomNo);
    if (present_chainKGPRandomNo)
      list.add(chainKGPRandomNo);

    boolean present_iterationNumber = true && (isSetIterationNumber());
    list.add(present_iterationNumber);
    if (present_iterationNumber)
      list.add(iterationNumber);

    boolean present_senderId = true && (isSetSenderId());
    list.add(present_senderId);
    if (present_senderId)
      list.add(senderId);

    boolean present_recipientId = true && (isSetRecipientId());
    list.add(present_recipientId);
    if (present_recipientId)
      list.add(recipientId);

    boolean present_senderDetail = true && (isSetSenderDetail());
    list.add(present_senderDetail);
    if (present_senderDetail)
      list.add(senderDetail);

    return list.hashCode();
  }

  /**
   * When the classes differ, which can only happen with subclasses, objects are ordered by class
   * name. Otherwise fields are compared in id order, each first by presence and then by value. A
   * null other throws NullPointerException at getClass.
   */
  @Override
  public int compareTo(LockedObject other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean.compareTo ranks false before true, so an object missing a field sorts first. For
    // example, unset encryptedData against set encryptedData gives -1.
    lastComparison = Boolean.valueOf(isSetEncryptedData()).compareTo(other.isSetEncryptedData());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Values are compared only when both sides have the field, which the presence check above has
    // just established.
    if (isSetEncryptedData()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.encryptedData, other.encryptedData);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // version is ranked by its bit first, so of two objects with version 0, the one that never
    // called setVersion sorts first.
    lastComparison = Boolean.valueOf(isSetVersion()).compareTo(other.isSetVersion());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVersion()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.version, other.version);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEncryptionPolicy()).compareTo(other.isSetEncryptionPolicy());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEncryptionPolicy()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.encryptionPolicy, other.encryptionPolicy);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEncryptionMode()).compareTo(other.isSetEncryptionMode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEncryptionMode()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.encryptionMode, other.encryptionMode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIv()).compareTo(other.isSetIv());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIv()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.iv, other.iv);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGroupId()).compareTo(other.isSetGroupId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGroupId()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.groupId, other.groupId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetKeyGenerationPolicy()).compareTo(other.isSetKeyGenerationPolicy());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetKeyGenerationPolicy()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.keyGenerationPolicy, other.keyGenerationPolicy);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEncryptedDEK()).compareTo(other.isSetEncryptedDEK());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEncryptedDEK()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.encryptedDEK, other.encryptedDEK);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetChainKGPRandomNo()).compareTo(other.isSetChainKGPRandomNo());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetChainKGPRandomNo()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.chainKGPRandomNo, other.chainKGPRandomNo);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIterationNumber()).compareTo(other.isSetIterationNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIterationNumber()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.iterationNumber, other.iterationNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSenderId()).compareTo(other.isSetSenderId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSenderId()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.senderId, other.senderId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRecipientId()).compareTo(other.isSetRecipientId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRecipientId()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.recipientId, other.recipientId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // senderDetail comes last, so it decides only when every earlier field ties.
    lastComparison = Boolean.valueOf(isSetSenderDetail()).compareTo(other.isSetSenderDetail());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSenderDetail()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.senderDetail, other.senderDetail);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero means every field matched in presence and value.
    return 0;
  }

  /**
   * Same lookup as FieldId.findByThriftId, so unknown ids give null.
   */
  @Override
  public FieldId fieldForId(int fieldId) {
    return FieldId.findByThriftId(fieldId);
  }

  /**
   * Picks the scheme by the protocol's scheme class and delegates to it. The tuple protocol
   * selects the tuple scheme; other protocols select the standard one.
   */
  @Override
  public void read(TProtocol iprot) throws TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  /**
   * Same dispatch for writing. Reader and writer must use the same protocol, because the two
   * schemes produce different byte layouts.
   */
  @Override
  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  /**
   * Always lists encryptedData and the three required integers, then each optional field only when
   * set, comma-separated in id order. Bytes are formatted by TBaseHelper.toString, and the
   * integers print even when unset.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("LockedObject(");
    boolean first = true;

    sb.append("encryptedData:");
    if (this.encryptedData == null) {
      sb.append("null");
    } else {
      org.apache.thrift.TBaseHelper.toString(this.encryptedData, sb);
    }
    // The first entry is always present, so every later entry is preceded by a comma.
    first = false;
    if (!first) sb.append(", ");
    sb.append("version:");
    sb.append(this.version);
    first = false;
    if (!first) sb.append(", ");
    sb.append("encryptionPolicy:");
    sb.append(this.encryptionPolicy);
    first = false;
    if (!first) sb.append(", ");
    sb.append("encryptionMode:");
    sb.append(this.encryptionMode);
    first = false;
    if (isSetIv()) {
      if (!first) sb.append(", ");
      sb.append("iv:");
      if (this.iv == null) {
        sb.append("null");
      } else {
        org.apache.thrift.TBaseHelper.toString(this.iv, sb);
      }
      first = false;
    }
    if (isSetGroupId()) {
      if (!first) sb.append(", ");
      sb.append("groupId:");
      if (this.groupId == null) {
        sb.append("null");
      } else {
        sb.append(this.groupId);
      }
      first = false;
    }
    if (isSetKeyGenerationPolicy()) {
      if (!first) sb.append(", ");
      sb.append("keyGenerationPolicy:");
      sb.append(this.keyGenerationPolicy);
      first = false;
    }
    if (isSetEncryptedDEK()) {
      if (!first) sb.append(", ");
      sb.append("encryptedDEK:");
      if (this.encryptedDEK == null) {
        sb.append("null");
      } else {
        org.apache.thrift.TBaseHelper.toString(this.encryptedDEK, sb);
      }
      first = false;
    }
    if (isSetChainKGPRandomNo()) {
      if (!first) sb.append(", ");
      sb.append("chainKGPRandomNo:");
      sb.append(this.chainKGPRandomNo);
      first = false;
    }
    if (isSetIterationNumber()) {
      if (!first) sb.append(", ");
      sb.append("iterationNumber:");
      sb.append(this.iterationNumber);
      first = false;
    }
    if (isSetSenderId()) {
      if (!first) sb.append(", ");
      sb.append("senderId:");
      sb.append(this.senderId);
      first = false;
    }
    if (isSetRecipientId()) {
      if (!first) sb.append(", ");
      sb.append("recipientId:");
      sb.append(this.recipientId);
      first = false;
    }
    if (isSetSenderDetail()) {
      if (!first) sb.append(", ");
      sb.append("senderDetail:");
      if (this.senderDetail == null) {
        sb.append("null");
      } else {
        sb.append(this.senderDetail);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks only encryptedData; the three required integers are checked by their bits in the
   * standard read instead. Both the standard read and the standard write call this.
   */
  public void validate() throws TException {
    if (encryptedData == null) {
      throw new TProtocolException("Required field 'encryptedData' was not present! Struct: " + toString());
    }
  }

  /**
   * Java serialization hook that writes the struct with the compact protocol straight onto the
   * object stream, so the standard scheme and its validate apply. TException is wrapped in
   * IOException because this hook may only throw IOException.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Clears every isset bit before reading, so only fields present in the stream end up marked. The
   * compact protocol routes to the standard scheme, whose read enforces the required fields.
   */
  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Factory registered under StandardScheme; it hands out a new scheme object on each call.
   */
  private static class LockedObjectStandardSchemeFactory implements SchemeFactory {
    @Override
    public LockedObjectStandardScheme getScheme() {
      return new LockedObjectStandardScheme();
    }
  }

  /**
   * Tagged-field scheme. Each value carries its id and type, so the reader can skip fields it does
   * not know and accept fields in any order.
   */
  private static class LockedObjectStandardScheme extends StandardScheme<LockedObject> {

    /**
     * Reads field headers until the STOP marker. Each known id whose wire type matches is stored;
     * a type mismatch or unknown id is skipped with TProtocolUtil.skip, so extra fields do not
     * stop the read. A field seen twice keeps its last value.
     */
    public void read(TProtocol iprot, LockedObject struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: 
            if (schemeField.type == TType.STRING) {
              // The non-null buffer itself marks the field present; the IsSet call with true
              // changes nothing.
              struct.encryptedData = iprot.readBinary();
              struct.setEncryptedDataIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: 
            if (schemeField.type == TType.I32) {
              // Assigning the field directly bypasses setVersion, so the bit must be set here or
              // the required check after the loop would fail.
              struct.version = iprot.readI32();
              struct.setVersionIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: 
            if (schemeField.type == TType.I32) {
              struct.encryptionPolicy = iprot.readI32();
              struct.setEncryptionPolicyIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: 
            if (schemeField.type == TType.I32) {
              struct.encryptionMode = iprot.readI32();
              struct.setEncryptionModeIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: 
            if (schemeField.type == TType.STRING) {
              struct.iv = iprot.readBinary();
              struct.setIvIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: 
            if (schemeField.type == TType.STRING) {
              struct.groupId = iprot.readString();
              struct.setGroupIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: 
            if (schemeField.type == TType.I32) {
              struct.keyGenerationPolicy = iprot.readI32();
              struct.setKeyGenerationPolicyIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: 
            if (schemeField.type == TType.STRING) {
              struct.encryptedDEK = iprot.readBinary();
              struct.setEncryptedDEKIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: 
            if (schemeField.type == TType.I64) {
              struct.chainKGPRandomNo = iprot.readI64();
              struct.setChainKGPRandomNoIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: 
            if (schemeField.type == TType.I32) {
              struct.iterationNumber = iprot.readI32();
              struct.setIterationNumberIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 11: 
            if (schemeField.type == TType.I32) {
              struct.senderId = iprot.readI32();
              struct.setSenderIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 12: 
            if (schemeField.type == TType.I32) {
              struct.recipientId = iprot.readI32();
              struct.setRecipientIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 14: 
            if (schemeField.type == TType.STRING) {
              struct.senderDetail = iprot.readString();
              struct.setSenderDetailIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Ids without a case, such as 13, are skipped whole according to their type.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Each field, read or skipped, ends with readFieldEnd before the next header.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Each required integer must have had its bit set inside the loop, because a 0 value alone
      // cannot show whether the field arrived. For example, a stream with fields 1, 2 and 4 passes
      // version but throws at encryptionPolicy.
      if (!struct.isSetVersion()) {
        throw new TProtocolException("Required field 'version' was not found in serialized data! Struct: " + toString());
      }

      if (!struct.isSetEncryptionPolicy()) {
        throw new TProtocolException("Required field 'encryptionPolicy' was not found in serialized data! Struct: " + toString());
      }

      if (!struct.isSetEncryptionMode()) {
        throw new TProtocolException("Required field 'encryptionMode' was not found in serialized data! Struct: " + toString());
      }

      // Last check: encryptedData must be non-null, and this throws TProtocolException when field
      // 1 never arrived.
      struct.validate();
    }

    /**
     * validate runs before writeStructBegin, so a missing encryptedData throws before any bytes go
     * out.
     */
    public void write(TProtocol oprot, LockedObject struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.encryptedData != null) {
        oprot.writeFieldBegin(ENCRYPTED_DATA_FIELD);
        oprot.writeBinary(struct.encryptedData);
        oprot.writeFieldEnd();
      }
      // The three required integers are always written, even with their bits clear, so their
      // current values (0 if never set) go out.
      oprot.writeFieldBegin(VERSION_FIELD);
      oprot.writeI32(struct.version);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(ENCRYPTION_POLICY_FIELD);
      oprot.writeI32(struct.encryptionPolicy);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(ENCRYPTION_MODE_FIELD);
      oprot.writeI32(struct.encryptionMode);
      oprot.writeFieldEnd();
      // Optional byte and string fields are written only when non-null.
      if (struct.iv != null) {
        if (struct.isSetIv()) {
          oprot.writeFieldBegin(IV_FIELD);
          oprot.writeBinary(struct.iv);
          oprot.writeFieldEnd();
        }
      }
      if (struct.groupId != null) {
        if (struct.isSetGroupId()) {
          oprot.writeFieldBegin(GROUP_ID_FIELD);
          oprot.writeString(struct.groupId);
          oprot.writeFieldEnd();
        }
      }
      // Optional primitives are written only when their bit is set, so an unset one is left out
      // even if its value is non-zero.
      if (struct.isSetKeyGenerationPolicy()) {
        oprot.writeFieldBegin(KEY_GENERATION_POLICY_FIELD);
        oprot.writeI32(struct.keyGenerationPolicy);
        oprot.writeFieldEnd();
      }
      if (struct.encryptedDEK != null) {
        if (struct.isSetEncryptedDEK()) {
          oprot.writeFieldBegin(ENCRYPTED_DEK_FIELD);
          oprot.writeBinary(struct.encryptedDEK);
          oprot.writeFieldEnd();
        }
      }
      if (struct.isSetChainKGPRandomNo()) {
        oprot.writeFieldBegin(CHAIN_KGPRANDOM_NO_FIELD);
        oprot.writeI64(struct.chainKGPRandomNo);
        oprot.writeFieldEnd();
      }
      if (struct.isSetIterationNumber()) {
        oprot.writeFieldBegin(ITERATION_NUMBER_FIELD);
        oprot.writeI32(struct.iterationNumber);
        oprot.writeFieldEnd();
      }
      if (struct.isSetSenderId()) {
        oprot.writeFieldBegin(SENDER_ID_FIELD);
        oprot.writeI32(struct.senderId);
        oprot.writeFieldEnd();
      }
      if (struct.isSetRecipientId()) {
        oprot.writeFieldBegin(RECIPIENT_ID_FIELD);
        oprot.writeI32(struct.recipientId);
        oprot.writeFieldEnd();
      }
      if (struct.senderDetail != null) {
        if (struct.isSetSenderDetail()) {
          oprot.writeFieldBegin(SENDER_DETAIL_FIELD);
          oprot.writeString(struct.senderDetail);
          oprot.writeFieldEnd();
        }
      }
      // The STOP marker ends the field list; the reader's loop breaks on it.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * Factory registered under TupleScheme; it makes a new scheme object on each call.
   */
  private static class LockedObjectTupleSchemeFactory implements SchemeFactory {
    @Override
    public LockedObjectTupleScheme getScheme() {
      return new LockedObjectTupleScheme();
    }
  }

  /**
   * Untagged layout: no ids or types are written, so writer and reader must agree exactly on
   * order. The stream holds the required fields in id order, a 9-bit presence bitset, then each
   * present optional in bit order. Any change to the field list must change both methods and the
   * bitset width together.
   */
  private static class LockedObjectTupleScheme extends TupleScheme<LockedObject> {

    @Override
    public void write(TProtocol prot, LockedObject struct) throws TException {
      // The cast throws ClassCastException for a protocol that is not a TTupleProtocol; dispatch
      // through schemes sends tuple protocols here.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Required fields go first and are written unconditionally, in id order.
      oprot.writeBinary(struct.encryptedData);
      oprot.writeI32(struct.version);
      oprot.writeI32(struct.encryptionPolicy);
      oprot.writeI32(struct.encryptionMode);
      // Bit n marks the nth optional field: 0 iv, 1 groupId, 2 keyGenerationPolicy, 3
      // encryptedDEK, 4 chainKGPRandomNo, 5 iterationNumber, 6 senderId, 7 recipientId, 8
      // senderDetail.
      BitSet optionals = new BitSet();
      if (struct.isSetIv()) {
        optionals.set(0);
      }
      if (struct.isSetGroupId()) {
        optionals.set(1);
      }
      if (struct.isSetKeyGenerationPolicy()) {
        optionals.set(2);
      }
      if (struct.isSetEncryptedDEK()) {
        optionals.set(3);
      }
      if (struct.isSetChainKGPRandomNo()) {
        optionals.set(4);
      }
      if (struct.isSetIterationNumber()) {
        optionals.set(5);
      }
      if (struct.isSetSenderId()) {
        optionals.set(6);
      }
      if (struct.isSetRecipientId()) {
        optionals.set(7);
      }
      if (struct.isSetSenderDetail()) {
        optionals.set(8);
      }
      // Written with width 9, so the reader's readBitSet(9) consumes the same bits. For example,
      // with only iv and senderId set, bits 0 and 6 are on, and after the bitset come the iv bytes
      // and then the senderId integer.
      oprot.writeBitSet(optionals, 9);
      // Values follow in the same bit order, each only when its bit was set above.
      if (struct.isSetIv()) {
        oprot.writeBinary(struct.iv);
      }
      if (struct.isSetGroupId()) {
        oprot.writeString(struct.groupId);
      }
      if (struct.isSetKeyGenerationPolicy()) {
        oprot.writeI32(struct.keyGenerationPolicy);
      }
      if (struct.isSetEncryptedDEK()) {
        oprot.writeBinary(struct.encryptedDEK);
      }
      if (struct.isSetChainKGPRandomNo()) {
        oprot.writeI64(struct.chainKGPRandomNo);
      }
      if (struct.isSetIterationNumber()) {
        oprot.writeI32(struct.iterationNumber);
      }
      if (struct.isSetSenderId()) {
        oprot.writeI32(struct.senderId);
      }
      if (struct.isSetRecipientId()) {
        oprot.writeI32(struct.recipientId);
      }
      if (struct.isSetSenderDetail()) {
        oprot.writeString(struct.senderDetail);
      }
    }

    /**
     * Mirrors write: the four required values are read in order and marked set without any
     * presence check, then the 9-bit set decides which optional values follow. Fields whose bit is
     * clear keep whatever value the object already had.
     */
    @Override
    public void read(TProtocol prot, LockedObject struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.encryptedData = iprot.readBinary();
      struct.setEncryptedDataIsSet(true);
      struct.version = iprot.readI32();
      struct.setVersionIsSet(true);
      struct.encryptionPolicy = iprot.readI32();
      struct.setEncryptionPolicyIsSet(true);
      struct.encryptionMode = iprot.readI32();
      struct.setEncryptionModeIsSet(true);
      // Must use the same width as the writer, 9, or the values after it would be read from the
      // wrong position.
      BitSet incoming = iprot.readBitSet(9);
      // Checks run in the writer's bit order, since the values sit in the stream in that order.
      if (incoming.get(0)) {
        struct.iv = iprot.readBinary();
        struct.setIvIsSet(true);
      }
      if (incoming.get(1)) {
        struct.groupId = iprot.readString();
        struct.setGroupIdIsSet(true);
      }
      if (incoming.get(2)) {
        struct.keyGenerationPolicy = iprot.readI32();
        struct.setKeyGenerationPolicyIsSet(true);
      }
      if (incoming.get(3)) {
        struct.encryptedDEK = iprot.readBinary();
        struct.setEncryptedDEKIsSet(true);
      }
      if (incoming.get(4)) {
        struct.chainKGPRandomNo = iprot.readI64();
        struct.setChainKGPRandomNoIsSet(true);
      }
      if (incoming.get(5)) {
        struct.iterationNumber = iprot.readI32();
        struct.setIterationNumberIsSet(true);
      }
      if (incoming.get(6)) {
        struct.senderId = iprot.readI32();
        struct.setSenderIdIsSet(true);
      }
      if (incoming.get(7)) {
        struct.recipientId = iprot.readI32();
        struct.setRecipientIdIsSet(true);
      }
      if (incoming.get(8)) {
        struct.senderDetail = iprot.readString();
        struct.setSenderDetailIsSet(true);
      }
    }
  }

}
