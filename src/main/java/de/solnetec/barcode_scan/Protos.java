package de.solnetec.barcode_scan;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class Protos {
  private Protos() {}

  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
  /**
   * <pre>
   * The format of the barcode.
   * </pre>
   */
  public enum BarcodeFormat implements Internal.EnumLite {
    /**
     * <code>unknown = 0;</code>
     */
    unknown(0),
    /**
     * <code>aztec = 1;</code>
     */
    aztec(1),
    /**
     * <code>code39 = 2;</code>
     */
    code39(2),
    /**
     * <code>code93 = 3;</code>
     */
    code93(3),
    /**
     * <code>ean8 = 4;</code>
     */
    ean8(4),
    /**
     * <code>ean13 = 5;</code>
     */
    ean13(5),
    /**
     * <code>code128 = 6;</code>
     */
    code128(6),
    /**
     * <code>dataMatrix = 7;</code>
     */
    dataMatrix(7),
    /**
     * <code>qr = 8;</code>
     */
    qr(8),
    /**
     * <code>interleaved2of5 = 9;</code>
     */
    interleaved2of5(9),
    /**
     * <code>upce = 10;</code>
     */
    upce(10),
    /**
     * <code>pdf417 = 11;</code>
     */
    pdf417(11),
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>unknown = 0;</code>
     */
    public static final int unknown_VALUE = 0;
    /**
     * <code>aztec = 1;</code>
     */
    public static final int aztec_VALUE = 1;
    /**
     * <code>code39 = 2;</code>
     */
    public static final int code39_VALUE = 2;
    /**
     * <code>code93 = 3;</code>
     */
    public static final int code93_VALUE = 3;
    /**
     * <code>ean8 = 4;</code>
     */
    public static final int ean8_VALUE = 4;
    /**
     * <code>ean13 = 5;</code>
     */
    public static final int ean13_VALUE = 5;
    /**
     * <code>code128 = 6;</code>
     */
    public static final int code128_VALUE = 6;
    /**
     * <code>dataMatrix = 7;</code>
     */
    public static final int dataMatrix_VALUE = 7;
    /**
     * <code>qr = 8;</code>
     */
    public static final int qr_VALUE = 8;
    /**
     * <code>interleaved2of5 = 9;</code>
     */
    public static final int interleaved2of5_VALUE = 9;
    /**
     * <code>upce = 10;</code>
     */
    public static final int upce_VALUE = 10;
    /**
     * <code>pdf417 = 11;</code>
     */
    public static final int pdf417_VALUE = 11;


    @java.lang.Override
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static BarcodeFormat valueOf(int value) {
      return forNumber(value);
    }

    public static BarcodeFormat forNumber(int value) {
      switch (value) {
        case 0: return unknown;
        case 1: return aztec;
        case 2: return code39;
        case 3: return code93;
        case 4: return ean8;
        case 5: return ean13;
        case 6: return code128;
        case 7: return dataMatrix;
        case 8: return qr;
        case 9: return interleaved2of5;
        case 10: return upce;
        case 11: return pdf417;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<BarcodeFormat>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        BarcodeFormat> internalValueMap =
          new Internal.EnumLiteMap<BarcodeFormat>() {
            @java.lang.Override
            public BarcodeFormat findValueByNumber(int number) {
              return BarcodeFormat.forNumber(number);
            }
          };

    public static Internal.EnumVerifier 
        internalGetVerifier() {
      return BarcodeFormatVerifier.INSTANCE;
    }

    private static final class BarcodeFormatVerifier implements 
         Internal.EnumVerifier { 
            static final Internal.EnumVerifier           INSTANCE = new BarcodeFormatVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return BarcodeFormat.forNumber(number) != null;
            }
          };

    private final int value;

    private BarcodeFormat(int value) {
      this.value = value;
    }
  }

  /**
   * Protobuf enum {@code Barcode.api.ResultType}
   */
  public enum ResultType implements Internal.EnumLite {
    /**
     * <code>Barcode = 0;</code>
     */
    Barcode(0),
    /**
     * <code>Cancelled = 1;</code>
     */
    Cancelled(1),
    /**
     * <code>Error = 2;</code>
     */
    Error(2),
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>Barcode = 0;</code>
     */
    public static final int Barcode_VALUE = 0;
    /**
     * <code>Cancelled = 1;</code>
     */
    public static final int Cancelled_VALUE = 1;
    /**
     * <code>Error = 2;</code>
     */
    public static final int Error_VALUE = 2;


    @java.lang.Override
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static ResultType valueOf(int value) {
      return forNumber(value);
    }

    public static ResultType forNumber(int value) {
      switch (value) {
        case 0: return Barcode;
        case 1: return Cancelled;
        case 2: return Error;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<ResultType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        ResultType> internalValueMap =
          new Internal.EnumLiteMap<ResultType>() {
            @java.lang.Override
            public ResultType findValueByNumber(int number) {
              return ResultType.forNumber(number);
            }
          };

    public static Internal.EnumVerifier 
        internalGetVerifier() {
      return ResultTypeVerifier.INSTANCE;
    }

    private static final class ResultTypeVerifier implements 
         Internal.EnumVerifier { 
            static final Internal.EnumVerifier           INSTANCE = new ResultTypeVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return ResultType.forNumber(number) != null;
            }
          };

    private final int value;

    private ResultType(int value) {
      this.value = value;
    }
  }

  public interface AndroidConfigurationOrBuilder extends
      MessageLiteOrBuilder {

    /**
     * <code>double aspectTolerance = 1;</code>
     * @return The aspectTolerance.
     */
    double getAspectTolerance();

    /**
     * <code>bool useAutoFocus = 2;</code>
     * @return The useAutoFocus.
     */
    boolean getUseAutoFocus();
  }
  /**
   * Protobuf type {@code Barcode.api.AndroidConfiguration}
   */
  public  static final class AndroidConfiguration extends
      GeneratedMessageLite<
          AndroidConfiguration, AndroidConfiguration.Builder> implements
      AndroidConfigurationOrBuilder {
    private AndroidConfiguration() {
    }
    public static final int ASPECTTOLERANCE_FIELD_NUMBER = 1;
    private double aspectTolerance_;
    /**
     * <code>double aspectTolerance = 1;</code>
     * @return The aspectTolerance.
     */
    @java.lang.Override
    public double getAspectTolerance() {
      return aspectTolerance_;
    }
    /**
     * <code>double aspectTolerance = 1;</code>
     * @param value The aspectTolerance to set.
     */
    private void setAspectTolerance(double value) {
      
      aspectTolerance_ = value;
    }
    /**
     * <code>double aspectTolerance = 1;</code>
     */
    private void clearAspectTolerance() {
      
      aspectTolerance_ = 0D;
    }

    public static final int USEAUTOFOCUS_FIELD_NUMBER = 2;
    private boolean useAutoFocus_;
    /**
     * <code>bool useAutoFocus = 2;</code>
     * @return The useAutoFocus.
     */
    @java.lang.Override
    public boolean getUseAutoFocus() {
      return useAutoFocus_;
    }
    /**
     * <code>bool useAutoFocus = 2;</code>
     * @param value The useAutoFocus to set.
     */
    private void setUseAutoFocus(boolean value) {
      
      useAutoFocus_ = value;
    }
    /**
     * <code>bool useAutoFocus = 2;</code>
     */
    private void clearUseAutoFocus() {
      
      useAutoFocus_ = false;
    }

    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration parseFrom(
        com.google.protobuf.ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration parseFrom(
        byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration parseFrom(
        com.google.protobuf.CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(de.solnetec.barcode_scan.Protos.AndroidConfiguration prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code Barcode.api.AndroidConfiguration}
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<
          de.solnetec.barcode_scan.Protos.AndroidConfiguration, Builder>
        implements
        de.solnetec.barcode_scan.Protos.AndroidConfigurationOrBuilder {
      // Construct using de.solnetec.barcode_scan.Protos.AndroidConfiguration.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>double aspectTolerance = 1;</code>
       * @return The aspectTolerance.
       */
      @java.lang.Override
      public double getAspectTolerance() {
        return instance.getAspectTolerance();
      }
      /**
       * <code>double aspectTolerance = 1;</code>
       * @param value The aspectTolerance to set.
       * @return This builder for chaining.
       */
      public Builder setAspectTolerance(double value) {
        copyOnWrite();
        instance.setAspectTolerance(value);
        return this;
      }
      /**
       * <code>double aspectTolerance = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearAspectTolerance() {
        copyOnWrite();
        instance.clearAspectTolerance();
        return this;
      }

      /**
       * <code>bool useAutoFocus = 2;</code>
       * @return The useAutoFocus.
       */
      @java.lang.Override
      public boolean getUseAutoFocus() {
        return instance.getUseAutoFocus();
      }
      /**
       * <code>bool useAutoFocus = 2;</code>
       * @param value The useAutoFocus to set.
       * @return This builder for chaining.
       */
      public Builder setUseAutoFocus(boolean value) {
        copyOnWrite();
        instance.setUseAutoFocus(value);
        return this;
      }
      /**
       * <code>bool useAutoFocus = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearUseAutoFocus() {
        copyOnWrite();
        instance.clearUseAutoFocus();
        return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new de.solnetec.barcode_scan.Protos.AndroidConfiguration();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "aspectTolerance_",
              "useAutoFocus_",
            };
            String info =
                "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0000\u0002" +
                "\u0007";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<de.solnetec.barcode_scan.Protos.AndroidConfiguration> parser = PARSER;
          if (parser == null) {
            synchronized (de.solnetec.barcode_scan.Protos.AndroidConfiguration.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<de.solnetec.barcode_scan.Protos.AndroidConfiguration>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    private static final de.solnetec.barcode_scan.Protos.AndroidConfiguration DEFAULT_INSTANCE;
    static {
      AndroidConfiguration defaultInstance = new AndroidConfiguration();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
        AndroidConfiguration.class, defaultInstance);
    }

    public static de.solnetec.barcode_scan.Protos.AndroidConfiguration getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<AndroidConfiguration> PARSER;

    public static com.google.protobuf.Parser<AndroidConfiguration> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface ConfigurationOrBuilder extends
      MessageLiteOrBuilder {

    /**
     * <code>map&lt;string, string&gt; strings = 1;</code>
     */
    int getStringsCount();
    /**
     * <code>map&lt;string, string&gt; strings = 1;</code>
     */
    boolean containsStrings(
        String key);
    /**
     * Use {@link #getStringsMap()} instead.
     */
    @Deprecated
    java.util.Map<String, String>
    getStrings();
    /**
     * <code>map&lt;string, string&gt; strings = 1;</code>
     */
    java.util.Map<String, String>
    getStringsMap();
    /**
     * <code>map&lt;string, string&gt; strings = 1;</code>
     */

    String getStringsOrDefault(
        String key,
        /* nullable */
String defaultValue);
    /**
     * <code>map&lt;string, string&gt; strings = 1;</code>
     */

    String getStringsOrThrow(
        String key);

    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @return A list containing the restrictFormat.
     */
    java.util.List<BarcodeFormat> getRestrictFormatList();
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @return The count of restrictFormat.
     */
    int getRestrictFormatCount();
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @param index The index of the element to return.
     * @return The restrictFormat at the given index.
     */
    BarcodeFormat getRestrictFormat(int index);
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @return A list containing the enum numeric values on the wire for restrictFormat.
     */
    java.util.List<Integer>
    getRestrictFormatValueList();
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @param index The index of the value to return.
     * @return The enum numeric value on the wire of restrictFormat at the given index.
     */
    int getRestrictFormatValue(int index);

    /**
     * <pre>
     * Use the given camera if multiple are available.
     * </pre>
     *
     * <code>uint32 useCamera = 3;</code>
     * @return The useCamera.
     */
    int getUseCamera();

    /**
     * <pre>
     * Configuration options that are only supported on Android.
     * </pre>
     *
     * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
     * @return Whether the android field is set.
     */
    boolean hasAndroid();
    /**
     * <pre>
     * Configuration options that are only supported on Android.
     * </pre>
     *
     * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
     * @return The android.
     */
    AndroidConfiguration getAndroid();

    /**
     * <pre>
     * Automatically turn on the flash when the camera is opened.
     * </pre>
     *
     * <code>bool autoEnableFlash = 5;</code>
     * @return The autoEnableFlash.
     */
    boolean getAutoEnableFlash();
  }
  /**
   * Protobuf type {@code Barcode.api.Configuration}
   */
  public  static final class Configuration extends
      GeneratedMessageLite<
          Configuration, Configuration.Builder> implements
      ConfigurationOrBuilder {
    private Configuration() {
      strings_ = MapFieldLite.emptyMapField();
      restrictFormat_ = emptyIntList();
    }
    public static final int STRINGS_FIELD_NUMBER = 1;
    private static final class StringsDefaultEntryHolder {
      static final com.google.protobuf.MapEntryLite<
          String, String> defaultEntry =
              com.google.protobuf.MapEntryLite
              .newDefaultInstance(
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "",
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "");
    }
    private com.google.protobuf.MapFieldLite<
        String, String> strings_;
    private com.google.protobuf.MapFieldLite<String, String>
    internalGetStrings() {
      return strings_;
    }
    private com.google.protobuf.MapFieldLite<String, String>
    internalGetMutableStrings() {
      if (!strings_.isMutable()) {
        strings_ = strings_.mutableCopy();
      }
      return strings_;
    }
    @java.lang.Override

    public int getStringsCount() {
      return internalGetStrings().size();
    }
    /**
     * <code>map&lt;string, string&gt; strings = 1;</code>
     */
    @java.lang.Override

    public boolean containsStrings(
        String key) {
      if (key == null) { throw new NullPointerException(); }
      return internalGetStrings().containsKey(key);
    }
    /**
     * Use {@link #getStringsMap()} instead.
     */
    @java.lang.Override
    @Deprecated
    public java.util.Map<String, String> getStrings() {
      return getStringsMap();
    }
    /**
     * <code>map&lt;string, string&gt; strings = 1;</code>
     */
    @java.lang.Override

    public java.util.Map<String, String> getStringsMap() {
      return java.util.Collections.unmodifiableMap(
          internalGetStrings());
    }
    /**
     * <code>map&lt;string, string&gt; strings = 1;</code>
     */
    @java.lang.Override

    public String getStringsOrDefault(
        String key,
        /* nullable */
String defaultValue) {
      if (key == null) { throw new NullPointerException(); }
      java.util.Map<String, String> map =
          internalGetStrings();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;string, string&gt; strings = 1;</code>
     */
    @java.lang.Override

    public String getStringsOrThrow(
        String key) {
      if (key == null) { throw new NullPointerException(); }
      java.util.Map<String, String> map =
          internalGetStrings();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }

    private java.util.Map<String, String>
    getMutableStringsMap() {
      return internalGetMutableStrings();
    }

    public static final int RESTRICTFORMAT_FIELD_NUMBER = 2;
    private com.google.protobuf.Internal.IntList restrictFormat_;
    // Cached serialized size of the packed restrictFormat field.
    private int restrictFormatMemoizedSerializedSize;
    private static final com.google.protobuf.Internal.ListAdapter.Converter<
        Integer, BarcodeFormat> restrictFormat_converter_ =
            new com.google.protobuf.Internal.ListAdapter.Converter<
                Integer, BarcodeFormat>() {
              @java.lang.Override
              public BarcodeFormat convert(Integer from) {
                BarcodeFormat result = BarcodeFormat.forNumber(from);
                return result == null ? BarcodeFormat.UNRECOGNIZED : result;
              }
            };
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @return A list containing the restrictFormat.
     */
    @java.lang.Override
    public java.util.List<BarcodeFormat> getRestrictFormatList() {
      return new com.google.protobuf.Internal.ListAdapter<
          Integer, BarcodeFormat>(restrictFormat_, restrictFormat_converter_);
    }
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @return The count of restrictFormat.
     */
    @java.lang.Override
    public int getRestrictFormatCount() {
      return restrictFormat_.size();
    }
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @param index The index of the element to return.
     * @return The restrictFormat at the given index.
     */
    @java.lang.Override
    public BarcodeFormat getRestrictFormat(int index) {
      return restrictFormat_converter_.convert(restrictFormat_.getInt(index));
    }
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @return A list containing the enum numeric values on the wire for restrictFormat.
     */
    @java.lang.Override
    public java.util.List<Integer>
    getRestrictFormatValueList() {
      return restrictFormat_;
    }
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @param index The index of the value to return.
     * @return The enum numeric value on the wire of restrictFormat at the given index.
     */
    @java.lang.Override
    public int getRestrictFormatValue(int index) {
      return restrictFormat_.getInt(index);
    }
    private void ensureRestrictFormatIsMutable() {
      if (!restrictFormat_.isModifiable()) {
        restrictFormat_ =
            GeneratedMessageLite.mutableCopy(restrictFormat_);
       }
    }
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @param index The index to set the value at.
     * @param value The restrictFormat to set.
     */
    private void setRestrictFormat(
        int index, BarcodeFormat value) {
      value.getClass();
  ensureRestrictFormatIsMutable();
      restrictFormat_.setInt(index, value.getNumber());
    }
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @param value The restrictFormat to add.
     */
    private void addRestrictFormat(BarcodeFormat value) {
      value.getClass();
  ensureRestrictFormatIsMutable();
      restrictFormat_.addInt(value.getNumber());
    }
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @param values The restrictFormat to add.
     */
    private void addAllRestrictFormat(
        Iterable<? extends BarcodeFormat> values) {
      ensureRestrictFormatIsMutable();
      for (BarcodeFormat value : values) {
        restrictFormat_.addInt(value.getNumber());
      }
    }
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     */
    private void clearRestrictFormat() {
      restrictFormat_ = emptyIntList();
    }
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @param index The index to set the value at.
     * @param value The enum numeric value on the wire for restrictFormat to set.
     */
    private void setRestrictFormatValue(
        int index, int value) {
      ensureRestrictFormatIsMutable();
      restrictFormat_.setInt(index, value);
    }
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @param value The enum numeric value on the wire for restrictFormat to add.
     */
    private void addRestrictFormatValue(int value) {
      ensureRestrictFormatIsMutable();
      restrictFormat_.addInt(value);
    }
    /**
     * <pre>
     * List of formats to restrict to. Values from the enum BarcodeFormat.
     * </pre>
     *
     * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
     * @param values The enum numeric values on the wire for restrictFormat to add.
     */
    private void addAllRestrictFormatValue(
        Iterable<Integer> values) {
      ensureRestrictFormatIsMutable();
      for (int value : values) {
        restrictFormat_.addInt(value);
      }
    }

    public static final int USECAMERA_FIELD_NUMBER = 3;
    private int useCamera_;
    /**
     * <pre>
     * Use the given camera if multiple are available.
     * </pre>
     *
     * <code>uint32 useCamera = 3;</code>
     * @return The useCamera.
     */
    @java.lang.Override
    public int getUseCamera() {
      return useCamera_;
    }
    /**
     * <pre>
     * Use the given camera if multiple are available.
     * </pre>
     *
     * <code>uint32 useCamera = 3;</code>
     * @param value The useCamera to set.
     */
    private void setUseCamera(int value) {

      useCamera_ = value;
    }
    /**
     * <pre>
     * Use the given camera if multiple are available.
     * </pre>
     *
     * <code>uint32 useCamera = 3;</code>
     */
    private void clearUseCamera() {

      useCamera_ = 0;
    }

    public static final int ANDROID_FIELD_NUMBER = 4;
    private AndroidConfiguration android_;
    /**
     * <pre>
     * Configuration options that are only supported on Android.
     * </pre>
     *
     * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
     */
    @java.lang.Override
    public boolean hasAndroid() {
      return android_ != null;
    }
    /**
     * <pre>
     * Configuration options that are only supported on Android.
     * </pre>
     *
     * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
     * @return The android.
     */
    @java.lang.Override
    public AndroidConfiguration getAndroid() {
      return android_ == null ? AndroidConfiguration.getDefaultInstance() : android_;
    }
    /**
     * <pre>
     * Configuration options that are only supported on Android.
     * </pre>
     *
     * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
     */
    private void setAndroid(AndroidConfiguration value) {
      value.getClass();
  android_ = value;

    }
    /**
     * <pre>
     * Configuration options that are only supported on Android.
     * </pre>
     *
     * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
     */
    private void mergeAndroid(AndroidConfiguration value) {
      value.getClass();
  if (android_ != null &&
          android_ != AndroidConfiguration.getDefaultInstance()) {
        android_ =
          AndroidConfiguration.newBuilder(android_).mergeFrom(value).buildPartial();
      } else {
        android_ = value;
      }

    }
    /**
     * <pre>
     * Configuration options that are only supported on Android.
     * </pre>
     *
     * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
     */
    private void clearAndroid() {  android_ = null;

    }

    public static final int AUTOENABLEFLASH_FIELD_NUMBER = 5;
    private boolean autoEnableFlash_;
    /**
     * <pre>
     * Automatically turn on the flash when the camera is opened.
     * </pre>
     *
     * <code>bool autoEnableFlash = 5;</code>
     * @return The autoEnableFlash.
     */
    @java.lang.Override
    public boolean getAutoEnableFlash() {
      return autoEnableFlash_;
    }
    /**
     * <pre>
     * Automatically turn on the flash when the camera is opened.
     * </pre>
     *
     * <code>bool autoEnableFlash = 5;</code>
     * @param value The autoEnableFlash to set.
     */
    private void setAutoEnableFlash(boolean value) {

      autoEnableFlash_ = value;
    }
    /**
     * <pre>
     * Automatically turn on the flash when the camera is opened.
     * </pre>
     *
     * <code>bool autoEnableFlash = 5;</code>
     */
    private void clearAutoEnableFlash() {

      autoEnableFlash_ = false;
    }

    public static de.solnetec.barcode_scan.Protos.Configuration parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static de.solnetec.barcode_scan.Protos.Configuration parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.Configuration parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static de.solnetec.barcode_scan.Protos.Configuration parseFrom(
        com.google.protobuf.ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.Configuration parseFrom(
        byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static de.solnetec.barcode_scan.Protos.Configuration parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.Configuration parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static de.solnetec.barcode_scan.Protos.Configuration parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.Configuration parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static de.solnetec.barcode_scan.Protos.Configuration parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.Configuration parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static de.solnetec.barcode_scan.Protos.Configuration parseFrom(
        com.google.protobuf.CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(de.solnetec.barcode_scan.Protos.Configuration prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code Barcode.api.Configuration}
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<
          de.solnetec.barcode_scan.Protos.Configuration, Builder>
        implements
        de.solnetec.barcode_scan.Protos.ConfigurationOrBuilder {
      // Construct using de.solnetec.barcode_scan.Protos.Configuration.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override

      public int getStringsCount() {
        return instance.getStringsMap().size();
      }
      /**
       * <code>map&lt;string, string&gt; strings = 1;</code>
       */
      @java.lang.Override

      public boolean containsStrings(
          String key) {
        if (key == null) { throw new NullPointerException(); }
        return instance.getStringsMap().containsKey(key);
      }

      public Builder clearStrings() {
        copyOnWrite();
        instance.getMutableStringsMap().clear();
        return this;
      }
      /**
       * <code>map&lt;string, string&gt; strings = 1;</code>
       */

      public Builder removeStrings(
          String key) {
        if (key == null) { throw new NullPointerException(); }
        copyOnWrite();
        instance.getMutableStringsMap().remove(key);
        return this;
      }
      /**
       * Use {@link #getStringsMap()} instead.
       */
      @java.lang.Override
      @Deprecated
      public java.util.Map<String, String> getStrings() {
        return getStringsMap();
      }
      /**
       * <code>map&lt;string, string&gt; strings = 1;</code>
       */
      @java.lang.Override
      public java.util.Map<String, String> getStringsMap() {
        return java.util.Collections.unmodifiableMap(
            instance.getStringsMap());
      }
      /**
       * <code>map&lt;string, string&gt; strings = 1;</code>
       */
      @java.lang.Override

      public String getStringsOrDefault(
          String key,
          /* nullable */
String defaultValue) {
        if (key == null) { throw new NullPointerException(); }
        java.util.Map<String, String> map =
            instance.getStringsMap();
        return map.containsKey(key) ? map.get(key) : defaultValue;
      }
      /**
       * <code>map&lt;string, string&gt; strings = 1;</code>
       */
      @java.lang.Override

      public String getStringsOrThrow(
          String key) {
        if (key == null) { throw new NullPointerException(); }
        java.util.Map<String, String> map =
            instance.getStringsMap();
        if (!map.containsKey(key)) {
          throw new IllegalArgumentException();
        }
        return map.get(key);
      }

      public Builder putStrings(
          String key,
          String value) {
        if (key == null) { throw new NullPointerException(); }
        if (value == null) { throw new NullPointerException(); }
        copyOnWrite();
        instance.getMutableStringsMap().put(key, value);
        return this;
      }

      public Builder putAllStrings(
          java.util.Map<String, String> values) {
        copyOnWrite();
        instance.getMutableStringsMap().putAll(values);
        return this;
      }


      /**
       * <pre>
       * List of formats to restrict to. Values from the enum BarcodeFormat.
       * </pre>
       *
       * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
       * @return A list containing the restrictFormat.
       */
      @java.lang.Override
      public java.util.List<BarcodeFormat> getRestrictFormatList() {
        return instance.getRestrictFormatList();
      }
      /**
       * <pre>
       * List of formats to restrict to. Values from the enum BarcodeFormat.
       * </pre>
       *
       * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
       * @return The count of restrictFormat.
       */
      @java.lang.Override
      public int getRestrictFormatCount() {
        return instance.getRestrictFormatCount();
      }
      /**
       * <pre>
       * List of formats to restrict to. Values from the enum BarcodeFormat.
       * </pre>
       *
       * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
       * @param index The index of the element to return.
       * @return The restrictFormat at the given index.
       */
      @java.lang.Override
      public BarcodeFormat getRestrictFormat(int index) {
        return instance.getRestrictFormat(index);
      }
      /**
       * <pre>
       * List of formats to restrict to. Values from the enum BarcodeFormat.
       * </pre>
       *
       * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
       * @param index The index to set the value at.
       * @param value The restrictFormat to set.
       * @return This builder for chaining.
       */
      public Builder setRestrictFormat(
          int index, BarcodeFormat value) {
        copyOnWrite();
        instance.setRestrictFormat(index, value);
        return this;
      }
      /**
       * <pre>
       * List of formats to restrict to. Values from the enum BarcodeFormat.
       * </pre>
       *
       * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
       * @param value The restrictFormat to add.
       * @return This builder for chaining.
       */
      public Builder addRestrictFormat(BarcodeFormat value) {
        copyOnWrite();
        instance.addRestrictFormat(value);
        return this;
      }
      /**
       * <pre>
       * List of formats to restrict to. Values from the enum BarcodeFormat.
       * </pre>
       *
       * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
       * @param values The restrictFormat to add.
       * @return This builder for chaining.
       */
      public Builder addAllRestrictFormat(
          Iterable<? extends BarcodeFormat> values) {
        copyOnWrite();
        instance.addAllRestrictFormat(values);
        return this;
      }
      /**
       * <pre>
       * List of formats to restrict to. Values from the enum BarcodeFormat.
       * </pre>
       *
       * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearRestrictFormat() {
        copyOnWrite();
        instance.clearRestrictFormat();
        return this;
      }
      /**
       * <pre>
       * List of formats to restrict to. Values from the enum BarcodeFormat.
       * </pre>
       *
       * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
       * @return A list containing the enum numeric values on the wire for restrictFormat.
       */
      @java.lang.Override
      public java.util.List<Integer>
      getRestrictFormatValueList() {
        return java.util.Collections.unmodifiableList(
            instance.getRestrictFormatValueList());
      }
      /**
       * <pre>
       * List of formats to restrict to. Values from the enum BarcodeFormat.
       * </pre>
       *
       * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
       * @param index The index of the value to return.
       * @return The enum numeric value on the wire of restrictFormat at the given index.
       */
      @java.lang.Override
      public int getRestrictFormatValue(int index) {
        return instance.getRestrictFormatValue(index);
      }
      /**
       * <pre>
       * List of formats to restrict to. Values from the enum BarcodeFormat.
       * </pre>
       *
       * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
       * @param index The index to set the value at.
       * @param value The enum numeric value on the wire for restrictFormat to set.
       * @return This builder for chaining.
       */
      public Builder setRestrictFormatValue(
          int index, int value) {
        copyOnWrite();
        instance.setRestrictFormatValue(index, value);
        return this;
      }
      /**
       * <pre>
       * List of formats to restrict to. Values from the enum BarcodeFormat.
       * </pre>
       *
       * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
       * @param value The enum numeric value on the wire for restrictFormat to add.
       * @return This builder for chaining.
       */
      public Builder addRestrictFormatValue(int value) {
        copyOnWrite();
        instance.addRestrictFormatValue(value);
        return this;
      }
      /**
       * <pre>
       * List of formats to restrict to. Values from the enum BarcodeFormat.
       * </pre>
       *
       * <code>repeated .Barcode.api.BarcodeFormat restrictFormat = 2;</code>
       * @param values The enum numeric values on the wire for restrictFormat to add.
       * @return This builder for chaining.
       */
      public Builder addAllRestrictFormatValue(
          Iterable<Integer> values) {
        copyOnWrite();
        instance.addAllRestrictFormatValue(values);
        return this;
      }

      /**
       * <pre>
       * Use the given camera if multiple are available.
       * </pre>
       *
       * <code>uint32 useCamera = 3;</code>
       * @return The useCamera.
       */
      @java.lang.Override
      public int getUseCamera() {
        return instance.getUseCamera();
      }
      /**
       * <pre>
       * Use the given camera if multiple are available.
       * </pre>
       *
       * <code>uint32 useCamera = 3;</code>
       * @param value The useCamera to set.
       * @return This builder for chaining.
       */
      public Builder setUseCamera(int value) {
        copyOnWrite();
        instance.setUseCamera(value);
        return this;
      }
      /**
       * <pre>
       * Use the given camera if multiple are available.
       * </pre>
       *
       * <code>uint32 useCamera = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearUseCamera() {
        copyOnWrite();
        instance.clearUseCamera();
        return this;
      }

      /**
       * <pre>
       * Configuration options that are only supported on Android.
       * </pre>
       *
       * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
       */
      @java.lang.Override
      public boolean hasAndroid() {
        return instance.hasAndroid();
      }
      /**
       * <pre>
       * Configuration options that are only supported on Android.
       * </pre>
       *
       * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
       * @return The android.
       */
      @java.lang.Override
      public AndroidConfiguration getAndroid() {
        return instance.getAndroid();
      }
      /**
       * <pre>
       * Configuration options that are only supported on Android.
       * </pre>
       *
       * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
       */
      public Builder setAndroid(AndroidConfiguration value) {
        copyOnWrite();
        instance.setAndroid(value);
        return this;
        }
      /**
       * <pre>
       * Configuration options that are only supported on Android.
       * </pre>
       *
       * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
       */
      public Builder setAndroid(
          AndroidConfiguration.Builder builderForValue) {
        copyOnWrite();
        instance.setAndroid(builderForValue.build());
        return this;
      }
      /**
       * <pre>
       * Configuration options that are only supported on Android.
       * </pre>
       *
       * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
       */
      public Builder mergeAndroid(AndroidConfiguration value) {
        copyOnWrite();
        instance.mergeAndroid(value);
        return this;
      }
      /**
       * <pre>
       * Configuration options that are only supported on Android.
       * </pre>
       *
       * <code>.Barcode.api.AndroidConfiguration android = 4;</code>
       */
      public Builder clearAndroid() {  copyOnWrite();
        instance.clearAndroid();
        return this;
      }

      /**
       * <pre>
       * Automatically turn on the flash when the camera is opened.
       * </pre>
       *
       * <code>bool autoEnableFlash = 5;</code>
       * @return The autoEnableFlash.
       */
      @java.lang.Override
      public boolean getAutoEnableFlash() {
        return instance.getAutoEnableFlash();
      }
      /**
       * <pre>
       * Automatically turn on the flash when the camera is opened.
       * </pre>
       *
       * <code>bool autoEnableFlash = 5;</code>
       * @param value The autoEnableFlash to set.
       * @return This builder for chaining.
       */
      public Builder setAutoEnableFlash(boolean value) {
        copyOnWrite();
        instance.setAutoEnableFlash(value);
        return this;
      }
      /**
       * <pre>
       * Automatically turn on the flash when the camera is opened.
       * </pre>
       *
       * <code>bool autoEnableFlash = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearAutoEnableFlash() {
        copyOnWrite();
        instance.clearAutoEnableFlash();
        return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new de.solnetec.barcode_scan.Protos.Configuration();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "strings_",
              StringsDefaultEntryHolder.defaultEntry,
              "restrictFormat_",
              "useCamera_",
              "android_",
              "autoEnableFlash_",
            };
            String info =
                "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0001\u0001\u0000\u00012\u0002," +
                "\u0003\u0004\u0004\t\u0005\u0007";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<de.solnetec.barcode_scan.Protos.Configuration> parser = PARSER;
          if (parser == null) {
            synchronized (de.solnetec.barcode_scan.Protos.Configuration.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<de.solnetec.barcode_scan.Protos.Configuration>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    private static final de.solnetec.barcode_scan.Protos.Configuration DEFAULT_INSTANCE;
    static {
      Configuration defaultInstance = new Configuration();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
        Configuration.class, defaultInstance);
    }

    public static de.solnetec.barcode_scan.Protos.Configuration getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<Configuration> PARSER;

    public static com.google.protobuf.Parser<Configuration> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface ScanResultOrBuilder extends
      MessageLiteOrBuilder {

    /**
     * <pre>
     * The type of the scanResult.
     * </pre>
     *
     * <code>.Barcode.api.ResultType type = 1;</code>
     * @return The enum numeric value on the wire for type.
     */
    int getTypeValue();
    /**
     * 
     * The type of the scanResult.
     * 
     *
     * <code>.Barcode.api.ResultType type = 1;</code>
     * @return The type.
     */
    ResultType getType();

    /**
     * <pre>
     * The raw content which got scanned from the barcode.
     * </pre>
     *
     * <code>string rawContent = 2;</code>
     * @return The rawContent.
     */
    String getRawContent();
    /**
     * <pre>
     * The raw content which got scanned from the barcode.
     * </pre>
     *
     * <code>string rawContent = 2;</code>
     * @return The bytes for rawContent.
     */
    com.google.protobuf.ByteString
        getRawContentBytes();

    /**
     * <pre>
     * The format of the scanned barcode. See the enum BarcodeFormat for
     * available formats.
     * </pre>
     *
     * <code>.Barcode.api.BarcodeFormat format = 3;</code>
     * @return The enum numeric value on the wire for format.
     */
    int getFormatValue();
    /**
     * <pre>
     * The format of the scanned barcode. See the enum BarcodeFormat for
     * available formats.
     * </pre>
     *
     * <code>.Barcode.api.BarcodeFormat format = 3;</code>
     * @return The format.
     */
    BarcodeFormat getFormat();

    /**
     * <pre>
     * Field containing a human readable note about the format flag.
     * </pre>
     *
     * <code>string formatNote = 4;</code>
     * @return The formatNote.
     */
    String getFormatNote();
    /**
     * <pre>
     * Field containing a human readable note about the format flag.
     * </pre>
     *
     * <code>string formatNote = 4;</code>
     * @return The bytes for formatNote.
     */
    com.google.protobuf.ByteString
        getFormatNoteBytes();
  }
  /**
   * Protobuf type {@code Barcode.api.ScanResult}
   */
  public  static final class ScanResult extends
      GeneratedMessageLite<
          ScanResult, ScanResult.Builder> implements
      ScanResultOrBuilder {
    private ScanResult() {
      rawContent_ = "";
      formatNote_ = "";
    }
    public static final int TYPE_FIELD_NUMBER = 1;
    private int type_;
    /**
     * <pre>
     * The type of the scanResult.
     * </pre>
     *
     * <code>.Barcode.api.ResultType type = 1;</code>
     * @return The enum numeric value on the wire for type.
     */
    @java.lang.Override
    public int getTypeValue() {
      return type_;
    }
    /**
     * <pre>
     * The type of the scanResult.
     * </pre>
     *
     * <code>.Barcode.api.ResultType type = 1;</code>
     * @return The type.
     */
    @java.lang.Override
    public ResultType getType() {
      ResultType result = ResultType.forNumber(type_);
      return result == null ? ResultType.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * The type of the scanResult.
     * </pre>
     *
     * <code>.Barcode.api.ResultType type = 1;</code>
     * @param value The enum numeric value on the wire for type to set.
     */
    private void setTypeValue(int value) {
        type_ = value;
    }
    /**
     * <pre>
     * The type of the scanResult.
     * </pre>
     *
     * <code>.Barcode.api.ResultType type = 1;</code>
     * @param value The type to set.
     */
    private void setType(ResultType value) {
      type_ = value.getNumber();

    }
    /**
     * <pre>
     * The type of the scanResult.
     * </pre>
     *
     * <code>.Barcode.api.ResultType type = 1;</code>
     */
    private void clearType() {

      type_ = 0;
    }

    public static final int RAWCONTENT_FIELD_NUMBER = 2;
    private String rawContent_;
    /**
     * <pre>
     * The raw content which got scanned from the barcode.
     * </pre>
     *
     * <code>string rawContent = 2;</code>
     * @return The rawContent.
     */
    @java.lang.Override
    public String getRawContent() {
      return rawContent_;
    }
    /**
     * <pre>
     * The raw content which got scanned from the barcode.
     * </pre>
     *
     * <code>string rawContent = 2;</code>
     * @return The bytes for rawContent.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getRawContentBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(rawContent_);
    }
    /**
     * <pre>
     * The raw content which got scanned from the barcode.
     * </pre>
     *
     * <code>string rawContent = 2;</code>
     * @param value The rawContent to set.
     */
    private void setRawContent(
        String value) {
      value.getClass();

      rawContent_ = value;
    }
    /**
     * <pre>
     * The raw content which got scanned from the barcode.
     * </pre>
     *
     * <code>string rawContent = 2;</code>
     */
    private void clearRawContent() {

      rawContent_ = getDefaultInstance().getRawContent();
    }
    /**
     * <pre>
     * The raw content which got scanned from the barcode.
     * </pre>
     *
     * <code>string rawContent = 2;</code>
     * @param value The bytes for rawContent to set.
     */
    private void setRawContentBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      rawContent_ = value.toStringUtf8();

    }

    public static final int FORMAT_FIELD_NUMBER = 3;
    private int format_;
    /**
     * <pre>
     * The format of the scanned barcode. See the enum BarcodeFormat for
     * available formats.
     * </pre>
     *
     * <code>.Barcode.api.BarcodeFormat format = 3;</code>
     * @return The enum numeric value on the wire for format.
     */
    @java.lang.Override
    public int getFormatValue() {
      return format_;
    }
    /**
     * <pre>
     * The format of the scanned barcode. See the enum BarcodeFormat for
     * available formats.
     * </pre>
     *
     * <code>.Barcode.api.BarcodeFormat format = 3;</code>
     * @return The format.
     */
    @java.lang.Override
    public BarcodeFormat getFormat() {
      BarcodeFormat result = BarcodeFormat.forNumber(format_);
      return result == null ? BarcodeFormat.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * The format of the scanned barcode. See the enum BarcodeFormat for
     * available formats.
     * </pre>
     *
     * <code>.Barcode.api.BarcodeFormat format = 3;</code>
     * @param value The enum numeric value on the wire for format to set.
     */
    private void setFormatValue(int value) {
        format_ = value;
    }
    /**
     * <pre>
     * The format of the scanned barcode. See the enum BarcodeFormat for
     * available formats.
     * </pre>
     *
     * <code>.Barcode.api.BarcodeFormat format = 3;</code>
     * @param value The format to set.
     */
    private void setFormat(BarcodeFormat value) {
      format_ = value.getNumber();

    }
    /**
     * <pre>
     * The format of the scanned barcode. See the enum BarcodeFormat for
     * available formats.
     * </pre>
     *
     * <code>.Barcode.api.BarcodeFormat format = 3;</code>
     */
    private void clearFormat() {

      format_ = 0;
    }

    public static final int FORMATNOTE_FIELD_NUMBER = 4;
    private String formatNote_;
    /**
     * <pre>
     * Field containing a human readable note about the format flag.
     * </pre>
     *
     * <code>string formatNote = 4;</code>
     * @return The formatNote.
     */
    @java.lang.Override
    public String getFormatNote() {
      return formatNote_;
    }
    /**
     * <pre>
     * Field containing a human readable note about the format flag.
     * </pre>
     *
     * <code>string formatNote = 4;</code>
     * @return The bytes for formatNote.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getFormatNoteBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(formatNote_);
    }
    /**
     * <pre>
     * Field containing a human readable note about the format flag.
     * </pre>
     *
     * <code>string formatNote = 4;</code>
     * @param value The formatNote to set.
     */
    private void setFormatNote(
        String value) {
      value.getClass();

      formatNote_ = value;
    }
    /**
     * <pre>
     * Field containing a human readable note about the format flag.
     * </pre>
     *
     * <code>string formatNote = 4;</code>
     */
    private void clearFormatNote() {

      formatNote_ = getDefaultInstance().getFormatNote();
    }
    /**
     * <pre>
     * Field containing a human readable note about the format flag.
     * </pre>
     *
     * <code>string formatNote = 4;</code>
     * @param value The bytes for formatNote to set.
     */
    private void setFormatNoteBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      formatNote_ = value.toStringUtf8();

    }

    public static de.solnetec.barcode_scan.Protos.ScanResult parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static de.solnetec.barcode_scan.Protos.ScanResult parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.ScanResult parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static de.solnetec.barcode_scan.Protos.ScanResult parseFrom(
        com.google.protobuf.ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.ScanResult parseFrom(
        byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static de.solnetec.barcode_scan.Protos.ScanResult parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.ScanResult parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static de.solnetec.barcode_scan.Protos.ScanResult parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.ScanResult parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static de.solnetec.barcode_scan.Protos.ScanResult parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static de.solnetec.barcode_scan.Protos.ScanResult parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static de.solnetec.barcode_scan.Protos.ScanResult parseFrom(
        com.google.protobuf.CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(de.solnetec.barcode_scan.Protos.ScanResult prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code Barcode.api.ScanResult}
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<
          de.solnetec.barcode_scan.Protos.ScanResult, Builder>
        implements
        de.solnetec.barcode_scan.Protos.ScanResultOrBuilder {
      // Construct using de.solnetec.barcode_scan.Protos.ScanResult.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <pre>
       * The type of the scanResult.
       * </pre>
       *
       * <code>.Barcode.api.ResultType type = 1;</code>
       * @return The enum numeric value on the wire for type.
       */
      @java.lang.Override
      public int getTypeValue() {
        return instance.getTypeValue();
      }
      /**
       * <pre>
       * The type of the scanResult.
       * </pre>
       *
       * <code>.Barcode.api.ResultType type = 1;</code>
       * @param value The enum numeric value on the wire for type to set.
       * @return This builder for chaining.
       */
      public Builder setTypeValue(int value) {
        copyOnWrite();
        instance.setTypeValue(value);
        return this;
      }
      /**
       * <pre>
       * The type of the scanResult.
       * </pre>
       *
       * <code>.Barcode.api.ResultType type = 1;</code>
       * @return The type.
       */
      @java.lang.Override
      public ResultType getType() {
        return instance.getType();
      }
      /**
       * <pre>
       * The type of the scanResult.
       * </pre>
       *
       * <code>.Barcode.api.ResultType type = 1;</code>
       * @param value The type to set.
       * @return This builder for chaining.
       */
      public Builder setType(ResultType value) {
        copyOnWrite();
        instance.setType(value);
        return this;
      }
      /**
       * <pre>
       * The type of the scanResult.
       * </pre>
       *
       * <code>.Barcode.api.ResultType type = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearType() {
        copyOnWrite();
        instance.clearType();
        return this;
      }

      /**
       * <pre>
       * The raw content which got scanned from the barcode.
       * </pre>
       *
       * <code>string rawContent = 2;</code>
       * @return The rawContent.
       */
      @java.lang.Override
      public String getRawContent() {
        return instance.getRawContent();
      }
      /**
       * <pre>
       * The raw content which got scanned from the barcode.
       * </pre>
       *
       * <code>string rawContent = 2;</code>
       * @return The bytes for rawContent.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getRawContentBytes() {
        return instance.getRawContentBytes();
      }
      /**
       * <pre>
       * The raw content which got scanned from the barcode.
       * </pre>
       *
       * <code>string rawContent = 2;</code>
       * @param value The rawContent to set.
       * @return This builder for chaining.
       */
      public Builder setRawContent(
          String value) {
        copyOnWrite();
        instance.setRawContent(value);
        return this;
      }
      /**
       * <pre>
       * The raw content which got scanned from the barcode.
       * </pre>
       *
       * <code>string rawContent = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearRawContent() {
        copyOnWrite();
        instance.clearRawContent();
        return this;
      }
      /**
       * <pre>
       * The raw content which got scanned from the barcode.
       * </pre>
       *
       * <code>string rawContent = 2;</code>
       * @param value The bytes for rawContent to set.
       * @return This builder for chaining.
       */
      public Builder setRawContentBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setRawContentBytes(value);
        return this;
      }

      /**
       * <pre>
       * The format of the scanned barcode. See the enum BarcodeFormat for
       * available formats.
       * </pre>
       *
       * <code>.Barcode.api.BarcodeFormat format = 3;</code>
       * @return The enum numeric value on the wire for format.
       */
      @java.lang.Override
      public int getFormatValue() {
        return instance.getFormatValue();
      }
      /**
       * <pre>
       * The format of the scanned barcode. See the enum BarcodeFormat for
       * available formats.
       * </pre>
       *
       * <code>.Barcode.api.BarcodeFormat format = 3;</code>
       * @param value The enum numeric value on the wire for format to set.
       * @return This builder for chaining.
       */
      public Builder setFormatValue(int value) {
        copyOnWrite();
        instance.setFormatValue(value);
        return this;
      }
      /**
       * <pre>
       * The format of the scanned barcode. See the enum BarcodeFormat for
       * available formats.
       * </pre>
       *
       * <code>.Barcode.api.BarcodeFormat format = 3;</code>
       * @return The format.
       */
      @java.lang.Override
      public BarcodeFormat getFormat() {
        return instance.getFormat();
      }
      /**
       * <pre>
       * The format of the scanned barcode. See the enum BarcodeFormat for
       * available formats.
       * </pre>
       *
       * <code>.Barcode.api.BarcodeFormat format = 3;</code>
       * @param value The format to set.
       * @return This builder for chaining.
       */
      public Builder setFormat(BarcodeFormat value) {
        copyOnWrite();
        instance.setFormat(value);
        return this;
      }
      /**
       * <pre>
       * The format of the scanned barcode. See the enum BarcodeFormat for
       * available formats.
       * </pre>
       *
       * <code>.Barcode.api.BarcodeFormat format = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearFormat() {
        copyOnWrite();
        instance.clearFormat();
        return this;
      }

      /**
       * <pre>
       * Field containing a human readable note about the format flag.
       * </pre>
       *
       * <code>string formatNote = 4;</code>
       * @return The formatNote.
       */
      @java.lang.Override
      public String getFormatNote() {
        return instance.getFormatNote();
      }
      /**
       * <pre>
       * Field containing a human readable note about the format flag.
       * </pre>
       *
       * <code>string formatNote = 4;</code>
       * @return The bytes for formatNote.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getFormatNoteBytes() {
        return instance.getFormatNoteBytes();
      }
      /**
       * <pre>
       * Field containing a human readable note about the format flag.
       * </pre>
       *
       * <code>string formatNote = 4;</code>
       * @param value The formatNote to set.
       * @return This builder for chaining.
       */
      public Builder setFormatNote(
          String value) {
        copyOnWrite();
        instance.setFormatNote(value);
        return this;
      }
      /**
       * <pre>
       * Field containing a human readable note about the format flag.
       * </pre>
       *
       * <code>string formatNote = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearFormatNote() {
        copyOnWrite();
        instance.clearFormatNote();
        return this;
      }
      /**
       * <pre>
       * Field containing a human readable note about the format flag.
       * </pre>
       *
       * <code>string formatNote = 4;</code>
       * @param value The bytes for formatNote to set.
       * @return This builder for chaining.
       */
      public Builder setFormatNoteBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setFormatNoteBytes(value);
        return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new de.solnetec.barcode_scan.Protos.ScanResult();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "type_",
              "rawContent_",
              "format_",
              "formatNote_",
            };
            String info =
                "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\f\u0002Ȉ\u0003\f" +
                "\u0004Ȉ";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<de.solnetec.barcode_scan.Protos.ScanResult> parser = PARSER;
          if (parser == null) {
            synchronized (de.solnetec.barcode_scan.Protos.ScanResult.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<de.solnetec.barcode_scan.Protos.ScanResult>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    private static final de.solnetec.barcode_scan.Protos.ScanResult DEFAULT_INSTANCE;
    static {
      ScanResult defaultInstance = new ScanResult();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
        ScanResult.class, defaultInstance);
    }

    public static de.solnetec.barcode_scan.Protos.ScanResult getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<ScanResult> PARSER;

    public static com.google.protobuf.Parser<ScanResult> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}
