/*
 * An exception whose text is looked up in a resource bundle rather than passed in. The bundle is
 * named after a class plus "Resources" and loaded through that class's class loader. The token is
 * the key, and any arguments are filled in with MessageFormat. getMessage resolves the text for
 * Locale.CANADA and getLocalizedMessage for the default locale; each caches its text in a
 * transient field, so the text is looked up again after deserialization. Argument arrays are
 * copied on the way in and out, so callers cannot change them afterwards.
 */
package com.raldaro.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class LocalizableException extends WrappingException
{
   private static final long serialVersionUID = 1L;

   private final Class mSourceClass;
   private final String mBundleName;
   private final String mToken;
   private final Object[] mArgs;
   private transient String mMessage;
   private transient String mLocalizedMessage;

   public LocalizableException(String token)
   {
      // The cast picks the Object[] overload; a bare null would fit the String one too.
      this(token, (Object[])null);
   }

   public LocalizableException(String token, String arg0)
   {
      this(token, new Object[] {arg0});
   }

   public LocalizableException(String token, Object[] args)
   {
      this(token, args, null);
   }

   public LocalizableException(String token, Throwable causedBy)
   {
      this(token, (Object[])null, causedBy);
   }

   public LocalizableException(String token, String arg0, Throwable causedBy)
   {
      this(token, new Object[] {arg0}, causedBy);
   }

   public LocalizableException(String token, Object[] args, Throwable causedBy)
   {
      super(null, causedBy);
      // The runtime class is used, so a subclass looks up its own bundle; for example, a class
      // x.FooException reads x.FooExceptionResources.
      mSourceClass = this.getClass();
      mArgs = this.copyArray(args);
      mBundleName = this.getClass().getName() + "Resources";
      mToken = token;
   }

   public LocalizableException(Class source, String token, Object[] args)
   {
      // No cause is passed to the superclass here, unlike the four-argument form.
      super(null);
      mSourceClass = source;
      mArgs = this.copyArray(args);
      mBundleName = source.getName() + "Resources";
      mToken = token;
   }

   public LocalizableException(Class source, String token, Object[] args, Throwable causedBy)
   {
      super(null, causedBy);
      mSourceClass = source;
      mArgs = this.copyArray(args);
      mBundleName = source.getName() + "Resources";
      mToken = token;
   }

   public String getBundleName()
   {
      return mBundleName;
   }

   public String getToken()
   {
      return mToken;
   }

   public Object[] getArgs()
   {
      return this.copyArray(mArgs);
   }

   public String getMessage()
   {
      if(mMessage == null)
      {
         mMessage = getLocalizedMessage(mBundleName, mToken, mArgs, Locale.CANADA, mSourceClass.getClassLoader());
      }

      return mMessage;
   }

   public String getLocalizedMessage()
   {
      if(mLocalizedMessage == null)
      {
         mLocalizedMessage = getLocalizedMessage(mBundleName, mToken, mArgs, Locale.getDefault(), mSourceClass.getClassLoader());
      }

      return mLocalizedMessage;
   }

   private static String getLocalizedMessage(String bundleName, String token, Object[] args, Locale locale, ClassLoader loader)
   {
      // A missing bundle or key throws MissingResourceException out of getMessage or
      // getLocalizedMessage.
      ResourceBundle rb = ResourceBundle.getBundle(bundleName, locale, loader);
      String message = rb.getString(token);
      // With no arguments the raw bundle text is returned, so placeholders such as {0} and single
      // quotes stay as written. With arguments, "File {0} missing" and {"a.txt"} give "File a.txt
      // missing".
      if( args != null )
      {
         MessageFormat format = new MessageFormat(message, locale);
         format.setLocale(locale);
         StringBuffer sb = new StringBuffer(message.length());
         format.format(args, sb, null);
         message = sb.toString();
      }

      return message;
   }

   /**
    * Makes a shallow copy, so the elements themselves are shared; null stays null.
    */
   private Object[] copyArray(Object[] array)
   {
      if(array == null)
      {
         return null;
      }
      else
      {
         Object[] copy = new Object[array.length];
         System.arraycopy(array, 0, copy, 0, array.length);
         return copy;
      }
   }
}
