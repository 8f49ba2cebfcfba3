package kd.ai.nova.core.tool.method;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in of the AI library: the source names of a method's parameters. Taken from
 * reflection when the class was compiled with {@code -parameters}, otherwise from the local variable
 * table that {@code javac -g} writes into the class file; {@code argN} when neither is there.
 */
final class ParameterNames {

    private ParameterNames() {
    }

    static String[] of(Method method) {
        Parameter[] params = method.getParameters();
        String[] names = new String[params.length];
        Map<Integer, String> slots = params.length == 0 || params[0].isNamePresent() ? null : localVariables(method);
        int slot = Modifier.isStatic(method.getModifiers()) ? 0 : 1;
        for (int i = 0; i < params.length; i++) {
            String fromClass = slots == null ? null : slots.get(slot);
            names[i] = fromClass != null ? fromClass : params[i].getName();
            Class<?> type = params[i].getType();
            slot += type == long.class || type == double.class ? 2 : 1;
        }
        return names;
    }

    /** Local variable slot to name for the method, read from its class file; null when not found. */
    private static Map<Integer, String> localVariables(Method method) {
        Class<?> owner = method.getDeclaringClass();
        String file = owner.getName().substring(owner.getName().lastIndexOf('.') + 1) + ".class";
        try (InputStream stream = owner.getResourceAsStream(file)) {
            if (stream == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
            skip(in, 8);
            int count = in.readUnsignedShort();
            String[] utf8 = new String[count];
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                if (tag == 1) {
                    utf8[i] = in.readUTF();
                } else if (tag == 5 || tag == 6) {
                    skip(in, 8);
                    i++;
                } else if (tag == 3 || tag == 4 || (tag >= 9 && tag <= 12) || tag == 17 || tag == 18) {
                    skip(in, 4);
                } else if (tag == 15) {
                    skip(in, 3);
                } else {
                    skip(in, 2);
                }
            }
            skip(in, 6);
            skip(in, 2 * in.readUnsignedShort());
            int fields = in.readUnsignedShort();
            for (int i = 0; i < fields; i++) {
                skip(in, 6);
                skipAttributes(in);
            }
            String descriptor = MethodType.methodType(method.getReturnType(), method.getParameterTypes())
                    .toMethodDescriptorString();
            int methods = in.readUnsignedShort();
            for (int i = 0; i < methods; i++) {
                skip(in, 2);
                String name = utf8[in.readUnsignedShort()];
                String desc = utf8[in.readUnsignedShort()];
                if (!method.getName().equals(name) || !descriptor.equals(desc)) {
                    skipAttributes(in);
                    continue;
                }
                int attributes = in.readUnsignedShort();
                for (int a = 0; a < attributes; a++) {
                    String attribute = utf8[in.readUnsignedShort()];
                    int length = in.readInt();
                    if (!"Code".equals(attribute)) {
                        skip(in, length);
                        continue;
                    }
                    skip(in, 4);
                    skip(in, in.readInt());
                    skip(in, 8 * in.readUnsignedShort());
                    int codeAttributes = in.readUnsignedShort();
                    for (int c = 0; c < codeAttributes; c++) {
                        String codeName = utf8[in.readUnsignedShort()];
                        int codeLength = in.readInt();
                        if (!"LocalVariableTable".equals(codeName)) {
                            skip(in, codeLength);
                            continue;
                        }
                        Map<Integer, String> slots = new HashMap<>();
                        int entries = in.readUnsignedShort();
                        for (int e = 0; e < entries; e++) {
                            skip(in, 4);
                            String varName = utf8[in.readUnsignedShort()];
                            skip(in, 2);
                            slots.putIfAbsent(in.readUnsignedShort(), varName);
                        }
                        return slots;
                    }
                }
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int attributes = in.readUnsignedShort();
        for (int a = 0; a < attributes; a++) {
            skip(in, 2);
            skip(in, in.readInt());
        }
    }

    private static void skip(DataInputStream in, int n) throws IOException {
        in.readFully(new byte[n]);
    }
}
