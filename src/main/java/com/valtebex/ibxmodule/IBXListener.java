/*
 * Callback pair that reports an operation's string result or an error object.
 */
package com.valtebex.ibxmodule;

public interface IBXListener
{
  void success(String result);

  void failed(Object error);
}
