/*
 * Builds at runtime a concrete subclass of a given class by reading the superclass's class file
 * with ASM and writing a new class named with the $_stub suffix. createSubClass keeps one stub
 * loader per defining loader of the superclass and one generated class per name in it.
 * SubClassWriter receives the reader's callbacks, writes only the class header and routes each
 * method, declared or inherited abstract, through visitMethod to the first MethodImpl in M_IMPLS
 * that accepts it. Abstract setX, getX and isX methods become accessors over private fields shared
 * by name, a no-arg constructor calls super(), other abstract methods return a default value, and
 * concrete methods stay inherited.
 */
package org.lanvotro.mock.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Type;

public class StubClassLoader extends ClassLoader {

    /**
     * Maps each superclass's defining loader to a weak reference to its stub loader.
     */
    private static final WeakHashMap LOADERS = new WeakHashMap();
    private static final String SUB_CLASS_SUFFIX = "$_stub";

    /**
     * Generated classes by name, so each stub class is defined at most once in this loader;
     * defining a name twice in one loader fails with LinkageError.
     */
    private final HashMap loaded = new HashMap();

    private StubClassLoader(ClassLoader parent) {
        super(parent);
    }

    // Generates (once per class loader) a concrete subclass whose abstract methods get simple
    // field-backed getter/setter or default-value implementations.
    public static Class createSubClass(Class superClass) {
        // For example com.example.Foo becomes com.example.Foo$_stub.
        final String cname = superClass.getName() + SUB_CLASS_SUFFIX;
        final ClassLoader parentLoader = superClass.getClassLoader();
        // One stub loader per defining loader of the superclass. Because it is the stub loader's
        // parent, the generated class resolves its superclass through it. The map holds the stub
        // loader weakly, else its parent, the key, would never be cleared.
        WeakReference ref = (WeakReference) LOADERS.get(parentLoader);
        StubClassLoader loader = ref == null ? null : (StubClassLoader) ref.get();
        if (loader == null) {
            loader = new StubClassLoader(parentLoader);
            LOADERS.put(parentLoader, new WeakReference(loader));
        }
        // A later call for the same superclass and loader returns the cached Class object without
        // reading bytecode again.
        Class claz = (Class) loader.loaded.get(cname);
        if (claz != null) {
            return claz;
        }

        try {
            String cfilename = superClass.getName().replace('.', '/') + ".class";
            // The class file is read back from the superclass's own loader, e.g.
            // com/example/Foo.class.
            InputStream in = parentLoader.getResourceAsStream(cfilename);
            ClassReader reader;
            try {
                reader = new ClassReader(in);
            } finally {
                // ClassReader consumes the whole stream in its constructor, so the stream can be
                // closed right after, also when parsing fails.
                in.close();
            }
            SubClassWriter writer = new SubClassWriter(superClass);
            // Drives SubClassWriter: visit for the header, visitMethod for each declared method,
            // then visitEnd, which fills the bytes; getBytes returns null before that.
            reader.accept(writer, true);
            byte[] bytes = writer.getBytes();
            claz = loader.defineClass(cname, bytes, 0, bytes.length);
            loader.loaded.put(cname, claz);
            return claz;
        } catch (IOException e) {
            // An unreadable class file surfaces as NoClassDefFoundError naming the stub class,
            // with the cause only printed.
            e.printStackTrace();
            throw new NoClassDefFoundError(cname);
        }
    }

    /**
     * Receives the reader's callbacks for one superclass and writes the stub class into its own
     * ClassWriter; each instance builds one class.
     */
    static class SubClassWriter implements ClassVisitor {

        private ClassWriter writer;
        private byte[] bytes;
        private final String sup;
        private final Class superClass;

        /**
         * Names of property fields already declared, shared by the setter and getter generators so
         * a setX/getX pair declares the field X once.
         */
        private Set fields = new HashSet();

        public byte[] getBytes() {
            return bytes;
        }

        public SubClassWriter(Class superClass) {
            // true makes ASM compute max stack and locals, which is why the generated methods pass
            // visitMaxs(0, 0).
            writer = new ClassWriter(true);
            this.superClass = superClass;
            this.sup = superClass.getName().replace('.', '/');
        }

        public void visit(int version, int access, String name, String superName, String[] interfaces, String sourceFile) {
            // The header keeps the class file version, becomes public, takes the superclass's name
            // as super name and lists no interfaces; those stay inherited through the superclass.
            writer.visit(version, Constants.ACC_PUBLIC, name + SUB_CLASS_SUFFIX, name, new String[0], null);
        }

        /**
         * Class attributes, superclass fields and inner-class entries are not copied; fields stay
         * inherited.
         */
        public void visitAttribute(Attribute attribute) {
        }

        public void visitEnd() {
            // Abstract methods the superclass inherits without declaring them are generated too.
            // Its own methods and those of nearer superclasses hide the same method further up or
            // in an interface.
            Set seen = new HashSet();
            for (Class c = superClass; c != null; c = c.getSuperclass()) {
                // The superclass's own declared methods are only marked seen, never generated
                // here, because the reader already sent them through visitMethod.
                visitInherited(c.getDeclaredMethods(), c != superClass, seen);
            }
            // getMethods adds public methods from interfaces; running it last lets a concrete
            // method found above hide an interface method of the same signature, e.g. run()V
            // implemented in a superclass.
            visitInherited(superClass.getMethods(), true, seen);
            writer.visitEnd();
            bytes = writer.toByteArray();
        }

        /**
         * Generates each abstract method of <code>methods</code> whose name and descriptor are not
         * in <code>seen</code> yet, when <code>inherited</code>; static and private methods hide
         * nothing and are skipped.
         */
        private void visitInherited(Method[] methods, boolean inherited, Set seen) {
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                int acc = m.getModifiers();
                String desc = Type.getMethodDescriptor(m);
                // Concrete methods are also added to seen, which is how they hide abstract ones
                // met later.
                if ((acc & (Constants.ACC_STATIC | Constants.ACC_PRIVATE)) != 0 || !seen.add(m.getName() + desc)) {
                    continue;
                }
                if (inherited && (acc & Constants.ACC_ABSTRACT) != 0) {
                    // Declared exceptions are passed as internal names such as
                    // java/io/IOException, the form the generated throws clause needs.
                    Class[] excs = m.getExceptionTypes();
                    String[] exceptions = new String[excs.length];
                    for (int j = 0; j < excs.length; j++) {
                        exceptions[j] = Type.getInternalName(excs[j]);
                    }
                    visitMethod(acc, m.getName(), desc, exceptions, null);
                }
            }
        }

        public void visitField(int access, String name, String desc, Object value, Attribute attribute) {

        }

        public void visitInnerClass(String name, String outerName, String innerName, int access) {
        }

        /**
         * Returning null makes the reader skip the superclass method's body; a new body is written
         * straight to the writer by the first MethodImpl that accepts, and methods none accepts
         * are left out and stay inherited.
         */
        public CodeVisitor visitMethod(int access, String name, String desc, String[] exceptions, Attribute fattr) {
            // The owner is the stub's internal name, used by field instructions; the superclass
            // name is kept for the super constructor call.
            MethodStruct mstruct = new MethodStruct(sup, sup + SUB_CLASS_SUFFIX, access, name, desc, exceptions, fattr);
            for (int i = 0; i < M_IMPLS.length; i++) {
                MethodImpl impl = M_IMPLS[i];
                if (impl.accept(mstruct)) {
                    impl.genCode(writer, mstruct, fields);
                    return null;
                }
            }

            return null;
        }

    }

    static class MethodStruct {

        String ownerSuperClass;
        String ownerClass;
        String name;
        String descriptor;
        String[] exceptions;
        Attribute attributes;
        int access;

        MethodStruct(
                String ownersSuper,
                String owner,
                int acc,
                String mtd,
                String desc,
                String[] excs,
                Attribute attrs) {
            this.ownerSuperClass = ownersSuper;
            this.ownerClass = owner;
            this.access = acc;
            this.name = mtd;
            this.descriptor = desc;
            this.exceptions = excs;
            this.attributes = attrs;
        }

    }

    /**
     * A code generation strategy: accept decides whether it handles a method, genCode writes its
     * body into the class visitor, declaring any field it needs in the shared set.
     */
    abstract static class MethodImpl {

        abstract void genCode(ClassVisitor claz, MethodStruct method, Set fields);

        abstract boolean accept(MethodStruct method);

        protected final boolean isAbstract(int acc) {
            return (acc & Constants.ACC_ABSTRACT) != 0;
        }

        /**
         * The access of a generated method: <code>acc</code> without ACC_ABSTRACT and
         * ACC_PROTECTED, with ACC_PUBLIC (&amp; binds tighter than |).
         */
        protected final int publicAccess(int acc) {
            // For example ACC_PROTECTED | ACC_ABSTRACT turns into ACC_PUBLIC, while other flags
            // such as ACC_SYNCHRONIZED are kept.
            return acc & ~(Constants.ACC_ABSTRACT | Constants.ACC_PROTECTED) | Constants.ACC_PUBLIC;
        }
    }

    /**
     * Tried in this order and the first that accepts wins; EmptyImpl must stay last because it
     * accepts every abstract method, including ones the named patterns would handle.
     */
    static final MethodImpl[] M_IMPLS = {new SetterImpl(), new GetterImpl(), new BooleanGetterImpl(), new DefaultConstructorImpl(), new EmptyImpl()};

    /**
     * Fallback body for any other abstract method: return the type's default value without
     * touching any field.
     */
    static class EmptyImpl extends MethodImpl {

        boolean accept(MethodStruct method) {
            return isAbstract(method.access);
        }

        void genCode(ClassVisitor claz, MethodStruct method, Set fields) {
            int acc = publicAccess(method.access);
            CodeVisitor cv = claz.visitMethod(acc, method.name, method.descriptor, method.exceptions, method.attributes);
            Type type = Type.getReturnType(method.descriptor);
            loadZero(cv, type);
            // getOpcode picks the matching return, such as IRETURN for int, ARETURN for objects or
            // RETURN for void; an abstract int count() thus returns 0 and a String method null.
            cv.visitInsn(type.getOpcode(Constants.IRETURN));
            cv.visitMaxs(0, 0);
        }

        // Pushes the default value of the given type onto the stack.
        private static void loadZero(CodeVisitor cv, Type type) {
            // Boolean, char, byte, short and int all use ICONST_0 because the JVM keeps them as
            // int on the stack; void pushes nothing.
            switch (type.getSort()) {
                case Type.VOID:
                    break;
                case Type.BOOLEAN:
                case Type.CHAR:
                case Type.BYTE:
                case Type.SHORT:
                case Type.INT:
                    cv.visitInsn(Constants.ICONST_0);
                    break;
                case Type.LONG:
                    cv.visitInsn(Constants.LCONST_0);
                    break;
                case Type.FLOAT:
                    cv.visitInsn(Constants.FCONST_0);
                    break;
                case Type.DOUBLE:
                    cv.visitInsn(Constants.DCONST_0);
                    break;
                case Type.ARRAY:
                case Type.OBJECT:
                    cv.visitInsn(Constants.ACONST_NULL);
                    break;
                default:
                    assert false : "unknown type";
            }
        }
    }

    /**
     * Handles abstract setX methods taking one argument and returning void; the field is named
     * after the rest of the method name.
     */
    static class SetterImpl extends MethodImpl {
        boolean accept(MethodStruct method) {
            String desc = method.descriptor;
            String name = method.name;
            // A descriptor ending in V returns void, e.g. (I)V; the length check rejects a bare
            // set.
            return isAbstract(method.access) && name.length() > 3 && name.startsWith("set") &&
                    desc.endsWith("V") && Type.getArgumentTypes(desc).length == 1;
        }

        void genCode(ClassVisitor claz, MethodStruct method, Set fields) {
            String name = method.name;
            String desc = method.descriptor;
            // setAge(I)V stores into a private field named Age of type I.
            String fname = name.substring(3);
            Type argType = Type.getArgumentTypes(desc)[0];
            String ftype = argType.getDescriptor();
            // The field is declared only the first time its name comes up; later methods reuse it.
            if (fields.add(fname)) {
                claz.visitField(Constants.ACC_PRIVATE, fname, ftype, null, null);
            }
            int acc = publicAccess(method.access);
            CodeVisitor code = claz.visitMethod(acc, name, desc, method.exceptions, method.attributes);
            code.visitVarInsn(Constants.ALOAD, 0);
            // getOpcode picks the load for the argument type, ILOAD for int, LLOAD for long, ALOAD
            // for references; slot 0 holds this and slot 1 the argument.
            code.visitVarInsn(argType.getOpcode(Constants.ILOAD), 1);
            code.visitFieldInsn(Constants.PUTFIELD, method.ownerClass, fname, ftype);
            code.visitInsn(Constants.RETURN);
            code.visitMaxs(0, 0);
        }
    }

    /**
     * Handles abstract isX()Z methods reading a boolean field named X, e.g. isActive reads Active,
     * shared with a setActive(Z)V.
     */
    static class BooleanGetterImpl extends MethodImpl {
        boolean accept(MethodStruct method) {
            return isAbstract(method.access) && method.name.length() > 2 && method.name.startsWith("is") &&
                    method.descriptor.equals("()Z");
        }

        void genCode(ClassVisitor claz, MethodStruct method, Set fields) {
            String desc = method.descriptor;
            String name = method.name;
            String fname = name.substring(2);
            if (fields.add(fname)) {
                claz.visitField(Constants.ACC_PRIVATE, fname, "Z", null, null);
            }
            int acc = publicAccess(method.access);
            CodeVisitor code = claz.visitMethod(acc, name, desc, method.exceptions, method.attributes);
            code.visitVarInsn(Constants.ALOAD, 0);
            code.visitFieldInsn(Constants.GETFIELD, method.ownerClass, fname, "Z");
            code.visitInsn(Constants.IRETURN);
            code.visitMaxs(0, 0);
        }
    }

    /**
     * Handles abstract getX methods without arguments and with a non-void return; getName()
     * returning String reads the field Name, which stays null until a setter writes it.
     */
    static class GetterImpl extends MethodImpl {
        boolean accept(MethodStruct method) {
            return isAbstract(method.access) && method.name.length() > 3 &&
                    method.name.startsWith("get") && method.descriptor.startsWith("()") &&
                    Type.getReturnType(method.descriptor).getSort() != Type.VOID;
        }

        void genCode(ClassVisitor claz, MethodStruct method, Set fields) {
            String name = method.name;
            String desc = method.descriptor;
            String fname = name.substring(3);
            Type returnType = Type.getReturnType(desc);
            String ftype = returnType.getDescriptor();
            if (fields.add(fname)) {
                claz.visitField(Constants.ACC_PRIVATE, fname, ftype, null, null);
            }
            int acc = publicAccess(method.access);
            CodeVisitor code = claz.visitMethod(acc, name, desc, method.exceptions, method.attributes);
            code.visitVarInsn(Constants.ALOAD, 0);
            code.visitFieldInsn(Constants.GETFIELD, method.ownerClass, fname, ftype);
            // The return opcode follows the field type, e.g. IRETURN for int, ARETURN for
            // references.
            code.visitInsn(returnType.getOpcode(Constants.IRETURN));
            code.visitMaxs(0, 0);
        }
    }

    /**
     * Copies a non-private no-arg constructor of the superclass as a public one calling super();
     * constructors with arguments get no counterpart, so the stub has a constructor only when the
     * superclass has such a one.
     */
    static class DefaultConstructorImpl extends MethodImpl {

        boolean accept(MethodStruct method) {
            return ((method.access & Constants.ACC_PRIVATE) == 0) &&
                    "<init>".equals(method.name) && "()V".equals(method.descriptor);
        }

        void genCode(ClassVisitor claz, MethodStruct method, Set fields) {
            String desc = method.descriptor;
            String name = method.name;
            // The constructor keeps the superclass constructor's declared exceptions.
            CodeVisitor cv = claz.visitMethod(Constants.ACC_PUBLIC, name, desc, method.exceptions, method.attributes);
            cv.visitVarInsn(Constants.ALOAD, 0);
            cv.visitMethodInsn(Constants.INVOKESPECIAL, method.ownerSuperClass, name, desc);
            cv.visitInsn(Constants.RETURN);
            cv.visitMaxs(0, 0);
        }
    }

}
