package com.raldaro.common.test.findbugs;

import edu.umd.cs.findbugs.ba.AnalysisContext;
import edu.umd.cs.findbugs.ba.SourceFinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ARRAYLENGTH;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BIPUSH;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldOrMethod;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IASTORE;
import org.apache.bcel.generic.ICONST;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.LineNumberGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NEWARRAY;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUTSTATIC;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.ReferenceType;

public class FindBugsBcelUtils {
   public static final String SYNTHETIC_ATTR_NAME = "Synthetic";
   /**
    * The instruction classes allowed in an enum-switch helper <clinit>. Any other instruction
    * rules the method out.
    */
   private static final Set<Class<?>> ENUM_HELPER_EXPECTED_INSTRUCTIONS = initEnumHelperExpectedInstructions();

   private static Set<Class<?>> initEnumHelperExpectedInstructions() {
      Set<Class<?>> expectedInstructions = new HashSet<Class<?>>();
      expectedInstructions.add(INVOKESTATIC.class);
      expectedInstructions.add(INVOKEVIRTUAL.class);
      expectedInstructions.add(ARRAYLENGTH.class);
      expectedInstructions.add(NEWARRAY.class);
      expectedInstructions.add(PUTSTATIC.class);
      expectedInstructions.add(GETSTATIC.class);
      expectedInstructions.add(ICONST.class);
      expectedInstructions.add(BIPUSH.class);
      expectedInstructions.add(IASTORE.class);
      expectedInstructions.add(GOTO.class);
      expectedInstructions.add(ASTORE.class);
      expectedInstructions.add(RETURN.class);

      return Collections.unmodifiableSet(expectedInstructions);
   }

   /**
    * A method called on an array receiver, such as clone, is attributed to java.lang.Object. Any
    * other non-object type throws.
    */
   public static String getRefClassName(FieldOrMethod instr, ConstantPoolGen poolGen) {
      ReferenceType type = instr.getReferenceType(poolGen);
      if (type instanceof ObjectType) {
         return ((ObjectType) type).getClassName();
      } else if (type instanceof ArrayType) {
         return Object.class.getName();
      } else {
         throw new IllegalArgumentException("Unexpected reference type: " + type.getSignature());
      }
   }

   /**
    * Returns true if the method is synthetic. Uses
    * {@link Method#isSynthetic()} initially and if that fails, looks for a
    * {@link #SYNTHETIC_ATTR_NAME} attribute.
    *
    * @param method - method
    * @return <code>boolean</code> true if the method is 'Synthetic'
    */
   @SuppressWarnings("unchecked")
   public static boolean isSynthetic(Method method) {
      // Falls back to a "Synthetic" attribute because class files older than Java 5 mark synthetic
      // members with that attribute instead of the access flag.
      if (method.isSynthetic()) {
         return true;
      }

      for (Attribute attr : method.getAttributes()) {
         ConstantPool cp = attr.getConstantPool();
         Constant attrName = cp.getConstant(attr.getNameIndex());
         // Attributes whose name index does not resolve to a UTF8 constant are skipped.
         if (!(attrName instanceof ConstantUtf8)) {
            continue;
         }
         String name = ((ConstantUtf8)attrName).getBytes();
         if (SYNTHETIC_ATTR_NAME.equals(name)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Determine whether or not a method is a <code>&lt;clinit></code> inserted by
    * javac to implement a switch statement over values of an enum type.
    *
    * @param ctx the AnalysisContext
    * @param clazz the class containing the method
    * @param mg    the MethodGen holding the method info
    * @param pg    the ConstantPoolGen for the method
    * @return true if the method is a <code>&lt;clinit></code> used to implement a
    *         switch over enum values, false if not
    */
   @SuppressWarnings("unchecked")
   public static boolean isJava5EnumSwitchHelperMethod(AnalysisContext ctx, JavaClass clazz, MethodGen mg, ConstantPoolGen pg) {
      if (!("<clinit>".equals(mg.getName()))) {
         return false;
      }

      // The final check compares source lines, so a method without a line number table can never
      // match.
      if (mg.getLineNumbers() == null || mg.getLineNumbers().length == 0) {
         // Without debug info, we can't match the source pattern
         return false;
      }

      // Check the instructions to make sure they match the
      // expected pattern.
      Set<Class<?>> expectedInstructions = ENUM_HELPER_EXPECTED_INSTRUCTIONS;

      Set<String> refClassNames = new HashSet<String>();

      for (InstructionHandle ih = mg.getInstructionList().getStart(); ih != null; ih = ih.getNext()) {
         // Collects every class other than the method's own that a field or method instruction
         // references.
         if (ih.getInstruction() instanceof FieldOrMethod) {
             FieldOrMethod instr = (FieldOrMethod) ih.getInstruction();
             ReferenceType refType = instr.getReferenceType(pg);
             if (refType instanceof ObjectType) {
                 String className = ((ObjectType) refType).getClassName();
                 if (!mg.getClassName().equals(className)) {
                     // The method references one or more enum classes
                     // which don't match the name of the class
                     // containing the method.
                     refClassNames.add(className);
                 }
             }
         }
         // Compared by exact runtime class, so an instruction type that is not listed rejects the
         // method.
         if (!expectedInstructions.contains(ih.getInstruction().getClass())) {
             return false;
         }
      }

      // A helper must reference at least one other class, the enum being switched on.
      if (refClassNames.size() == 0) {
         return false;
      }

      // All of the referenced class names refer to Enum classes
      try {
         for (String enumClassName : refClassNames) {
            JavaClass enumClazz = ctx.lookupClass(enumClassName);
            if (!isEnumClass(enumClazz)) {
               return false;
            }
         }
      } catch (ClassNotFoundException e) {
         // An unresolvable referenced class is reported to the lookup-failure callback and counts
         // as no match.
         ctx.getLookupFailureCallback().reportMissingClass(e);
         return false;
      }

      return isSwitchStatement(ctx, clazz, mg.getLineNumbers());
   }

   /**
    * Every line that carries code in the method must be a source line starting with "switch". The
    * line numbers are sorted so one forward pass through the source meets them in order.
    */
   private static boolean isSwitchStatement(AnalysisContext ctx, JavaClass clazz, LineNumberGen[] lineNumberGens) {
      // For each line number, read the corresponding line in the source
      // and see whether or not it starts with the word "switch".
      int[] lineNum = new int[lineNumberGens.length];
      for (int i=0; i<lineNumberGens.length; i++) {
         lineNum[i] = lineNumberGens[i].getLineNumber().getLineNumber();
      }
      Arrays.sort(lineNum);
      String srcFileName = clazz.getSourceFileName();
      String pkgName = clazz.getClassName();

      // Get the package name (cut away class name)
      pkgName = pkgName.lastIndexOf(".") >= 0 ? pkgName.substring(0, pkgName.lastIndexOf(".")) : "";

      SourceFinder srcFinder = ctx.getSourceFinder();
      int idx = 0;
      InputStream in = null;
      try{
         in = srcFinder.openSource(pkgName, srcFileName);
         LineNumberReader r = new LineNumberReader(new InputStreamReader(in));

         String line;

         while ((line=r.readLine()) != null) {
            if (lineNum[idx] == r.getLineNumber()) {
               if (line.trim().startsWith("switch")) {
                  while (idx < lineNum.length && lineNum[idx] == r.getLineNumber()) {
                     idx++;
                  }
                  if (idx >= lineNum.length) {
                     return true;
                  }
               }else{
                  return false;
               }
            }
         }
      } catch (IOException e) {
         // An unreadable source file is logged and counts as no match.
         ctx.getLookupFailureCallback().logError("Unable to load source file for class: "+clazz.getClassName(), e);
         return false;
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
               // Nothing more to do if closing the source fails.
            }
         }
      }
      return true;
   }

   /**
    * Return whether or not the given JavaClass represents a class
    * extending Enum.
    *
    * @param clazz a JavaClass
    * @return true if the class extends Enum, false if not
    */
   public static boolean isEnumClass(JavaClass clazz) {
      // Requires both the enum flag and java.lang.Enum as the direct superclass. A class whose
      // superclass is an enum type does not count, even if it is flagged enum.
      return clazz.isEnum() && "java.lang.Enum".equals(clazz.getSuperclassName());
   }
}
