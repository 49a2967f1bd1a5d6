// Build-time tool (stand-in for the app's own variant of androidsvg): copies the served androidsvg 1.2.1 classes
// with every protected or package member made public, and adds what that variant has beyond 1.2.1: the static
// field SVG.svgZipDirectory and, on SVG.Style, setDisplay, setStopColor, setStopOpacity (each marks its property
// specified, as the parser does) and getStopColor. Usage: java -cp asm.jar SvgPatch.java androidsvg.jar outDir
import org.objectweb.asm.*;
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class SvgPatch {
    static final String STYLE = "com/caverock/androidsvg/SVG$Style";

    static int open(int access) {
        if ((access & Opcodes.ACC_PRIVATE) != 0) return access;
        return (access & ~Opcodes.ACC_PROTECTED) | Opcodes.ACC_PUBLIC;
    }

    public static void main(String[] args) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.getName().endsWith(".class")) continue;
                ClassReader reader = new ClassReader(in.readAllBytes());
                ClassWriter writer = new ClassWriter(0);
                String name = reader.getClassName();
                reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    public void visit(int v, int a, String n, String s, String sup, String[] i) {
                        super.visit(v, open(a), n, s, sup, i);
                    }
                    public void visitInnerClass(String n, String o, String i, int a) {
                        super.visitInnerClass(n, o, i, open(a));
                    }
                    public FieldVisitor visitField(int a, String n, String d, String s, Object v) {
                        return super.visitField(open(a), n, d, s, v);
                    }
                    public MethodVisitor visitMethod(int a, String n, String d, String s, String[] x) {
                        return super.visitMethod(open(a), n, d, s, x);
                    }
                    public void visitEnd() {
                        if (name.equals("com/caverock/androidsvg/SVG")) {
                            cv.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "svgZipDirectory",
                                    "Ljava/lang/String;", null, null).visitEnd();
                        }
                        if (name.equals(STYLE)) {
                            setter("setDisplay", "Z", "display", "Ljava/lang/Boolean;",
                                    "java/lang/Boolean", 1L << 24);
                            setter("setStopColor", "Lcom/caverock/androidsvg/SVG$Colour;", "stopColor",
                                    "Lcom/caverock/androidsvg/SVG$SvgPaint;", null, 1L << 26);
                            setter("setStopOpacity", "F", "stopOpacity", "Ljava/lang/Float;",
                                    "java/lang/Float", 1L << 27);
                            MethodVisitor m = cv.visitMethod(Opcodes.ACC_PUBLIC, "getStopColor",
                                    "()Lcom/caverock/androidsvg/SVG$SvgPaint;", null, null);
                            m.visitCode();
                            m.visitVarInsn(Opcodes.ALOAD, 0);
                            m.visitFieldInsn(Opcodes.GETFIELD, STYLE, "stopColor", "Lcom/caverock/androidsvg/SVG$SvgPaint;");
                            m.visitInsn(Opcodes.ARETURN);
                            m.visitMaxs(1, 1);
                            m.visitEnd();
                        }
                        super.visitEnd();
                    }

                    void setter(String method, String arg, String field, String type, String box, long flag) {
                        MethodVisitor m = cv.visitMethod(Opcodes.ACC_PUBLIC, method, "(" + arg + ")V", null, null);
                        m.visitCode();
                        m.visitVarInsn(Opcodes.ALOAD, 0);
                        if (box == null) {
                            m.visitVarInsn(Opcodes.ALOAD, 1);
                        } else {
                            m.visitVarInsn(arg.equals("F") ? Opcodes.FLOAD : Opcodes.ILOAD, 1);
                            m.visitMethodInsn(Opcodes.INVOKESTATIC, box, "valueOf", "(" + arg + ")" + type, false);
                        }
                        m.visitFieldInsn(Opcodes.PUTFIELD, STYLE, field, type);
                        m.visitVarInsn(Opcodes.ALOAD, 0);
                        m.visitInsn(Opcodes.DUP);
                        m.visitFieldInsn(Opcodes.GETFIELD, STYLE, "specifiedFlags", "J");
                        m.visitLdcInsn(flag);
                        m.visitInsn(Opcodes.LOR);
                        m.visitFieldInsn(Opcodes.PUTFIELD, STYLE, "specifiedFlags", "J");
                        m.visitInsn(Opcodes.RETURN);
                        m.visitMaxs(5, 2);
                        m.visitEnd();
                    }
                }, 0);
                Path out = Paths.get(args[1], reader.getClassName() + ".class");
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }
}
