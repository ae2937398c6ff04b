package encoder;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import encoding.ComplexEncoder;
import encoding.ComplexEncoderContext;
import encoding.EncodeException;
import encoding.PrimitiveEncoder;
import encoding.PrimitiveEncoderContext;
import encoding.SerialEncoder;
import encodingconfig.EncoderModule;
import encodingconfig.EncoderRegistry;

/**
 * JSON 인코딩을 지원하는 {@link SerialEncoder} 객체를 생성할 수 있는 빌더 객체입니다.
 * <p>
 * {@link EncoderModule}을 인스톨(install)하여 인코더를 등록할 수 있습니다.
 * <p>
 * 기본적으로 {@link java.lang.String}, {@link java.lang.Boolean}, {@link java.util.Date}를 지원합니다.
 * <p>
 * {@link SerialEncoder} 타입의 객체를 반환합니다.
 *
 * @see #install(EncoderModule)
 */
public final class JsonEncoderBuilder implements EncoderRegistry<JsonEncoderBuilder> {

    private final Map<Class<?>, ComplexEncoder<?>> objectEncoders;

    private final Map<Class<?>, PrimitiveEncoder<?>>   primitiveEncoders;


    /**
     * Starts as defaultEncoder. Nothing in this class changes it, so every writer fails on a value
     * whose class has no registered encoder.
     */
    private ComplexEncoder<Object> fallbackEncoder = defaultEncoder;

    /**
     * This is the last resort once no object or primitive encoder matches. It always throws an
     * EncodeException that names the value's class.
     */
    private static final ComplexEncoder<Object> defaultEncoder = (o, context) -> {
        throwMissingEncoder(o, context);
    };

    private static void throwMissingEncoder(Object o, ComplexEncoderContext context) {
        throw new EncodeException("Couldn't find encoder for type " + o.getClass()
                .getCanonicalName());
    }

    /**
     * This is a raw PrimitiveEncoder, so encode casts its arguments. A value that is not a Date
     * fails with ClassCastException.
     */
    private static final class DateAdapter implements PrimitiveEncoder {

        /**
         * Epoch zero formats as "1970-01-01T00:00:00.000Z". Locale.US keeps the digits ASCII.
         */
        private static final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US);

        static {
            // The 'Z' in the pattern is literal text. Without the UTC zone, local time would be
            // written under a UTC label.
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Object value, Object ctx) throws IOException {
            encodeDate((Date) value, (PrimitiveEncoderContext) ctx);
        }

        public void encodeDate(Date date, PrimitiveEncoderContext ctx) throws IOException {
            ctx.writeString(isoFormat.format(date));
        }
    }

    /**
     * Creates a new {@link JsonEncoderBuilder} instance. Attempting to encode an object of unknown type will
     * throw a {@link EncodeException} exception. Modules can be added via
     * {@link #install(EncoderModule)} and will ordinarily register object or primitive encoders when called.
     */
    public JsonEncoderBuilder() {
        objectEncoders = new HashMap<>();
        primitiveEncoders = new HashMap<>();

        // Register the default string, boolean, and date adapters
        registerPrimitiveEncoder(String.class, stringEncoder);
        registerPrimitiveEncoder(Boolean.class, booleanEncoder);
        // The defaults are registered before any install call, so a module registering String,
        // Boolean or Date replaces them.
        registerPrimitiveEncoder(Date.class, dateEncoder);

    }

    @Override
    public <T> JsonEncoderBuilder registerAdapter(Class<T> cls,
                                                  ComplexEncoder<? super T> encoder) {
        // A class maps to an encoder in only one of the two maps. The latest registration, of
        // either kind, wins.
        objectEncoders.put(cls, encoder);

        primitiveEncoders.remove(cls);

        return this;
    }

    public <T> JsonEncoderBuilder registerPrimitiveEncoder(Class<T> cls,
                                                           PrimitiveEncoder<? super T> encoder) {
        // This mirrors registerAdapter. The class is dropped from the object map so the two maps
        // never disagree.
        primitiveEncoders.put(cls, encoder);

        objectEncoders.remove(cls);

        return this;
    }

    private static final PrimitiveEncoder<String> stringEncoder = (value, ctx) -> encodeString(value, ctx);

    private static void encodeString(String value, PrimitiveEncoderContext ctx) throws IOException {
        ctx.writeString(value);
    }

    private static final PrimitiveEncoder<Boolean> booleanEncoder = (value, ctx) -> encodeBoolean(value, ctx);

    private static void encodeBoolean(Boolean value, PrimitiveEncoderContext ctx) throws IOException {
        ctx.writeBoolean(value);

    }

    private static final DateAdapter dateEncoder = new DateAdapter();


    /**
     * 이 빌더로부터 {@link SerialEncoder} 타입의 객체를 생성합니다.
     *
     * @return 지금까지의 설정에 기반한 {@link SerialEncoder} 객체
     */
    public SerialEncoder createWriter() {
        // Builder fields are read on every encode call. Registrations and setSerializeNulls made
        // after createWriter still affect this writer.
        return new SerialEncoder() {

            @Override
            public String encodeToString(Object value) {
                StringWriter writer = new StringWriter();
                try {
                    // StringWriter itself does not throw. An IOException from an encoder is
                    // swallowed, and whatever was written so far is returned.
                    encode(value, writer);
                } catch (IOException e) {
                    // 무시합니다.
                }
                return writer.toString();
            }

            @Override
            public void encode(Object value, Writer writer) throws IOException {
                JsonWriter jsonWriter = new JsonWriter(writer, objectEncoders, primitiveEncoders, fallbackEncoder,
                        serializeNulls);
                jsonWriter.write(value, false);
                jsonWriter.close();
            }
        };
    }


    /**
     * 지정된 {@link EncoderModule} 객체를 이 빌더 객체에 인스톨(install)합니다.
     *
     * @param moduleConfig 인스톨(install)할 {@link EncoderModule}
     * @return 현재 {@link JsonEncoderBuilder} 객체
     */
    public JsonEncoderBuilder install(EncoderModule moduleConfig) {
        // The module registers straight into this builder. For the same class, a later install
        // overrides an earlier one.
        moduleConfig.configure(this);
        return this;
    }

    private boolean serializeNulls = false;


    /**
     * JSON 인코딩할 때 {@code null}인 값들을 결과물에 포함할지 여부를 설정합니다.
     *
     * @param serializeNulls {@code null}을 포함하도록 하려면 true, 그렇지 않게 하려면 false
     * @return 현재 빌더 객체
     */
    public JsonEncoderBuilder setSerializeNulls(boolean serializeNulls) {
        this.serializeNulls = serializeNulls;
        return this;
    }
}
