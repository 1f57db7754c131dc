package com.raldaro.common.tools.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation which generates an MBean interface [1] containing all
 * the MBean accessible methods of the class. It is possible to declare the
 * interfaces and/or MBeans that will be extended by the implicitly generated
 * MBean interface. It is also possible to generate constant declarations
 * that can be used by MBean implementations.
 * <p>
 * [1] Please note that the annotation does not handle any MBean details. It
 * simply generates appropriate MBean interface methods from the class methods
 * annotated with {@link ImplicitMBeanInterfaceMethod}. Any additional
 * validation of the MBean is outside the scope of this work.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface ImplicitMBeanInterface {
    /**
     * Specifies the interfaces that are extended by the MBean interface.
     */
    Class<? >[] extendsIF() default {};

    /**
     * Specifies the MBeans that are extended by the MBean interface.
     */
    Class<? >[] extendsMBeans() default {};

    /**
     * Specifies constants being added to the MBean interface.
     */
    Const[] constants() default {};

    /**
     * Defines constant values to be added to the MBean interface.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.TYPE})
    public @interface Const {
        /**
         * The type of the constant as a string.
         * For example, while specifying int constants,
         * the value should be "int" (without the quotes).
         */
        String type();
        /**
         * The name of the constant.
         */
        String name();
        /**
         * The value of the constant as a string. For example, the value can be
         * "12.04" which will be then used to generate the constant declaration.
         * The APF quotes the value when the type of the constant is String.
         */
        String value();
    }
}
