package com.valtebex.ibxmodule;

public abstract interface IBXListener
{
  public abstract void success(String paramString);

  public abstract void failed(Object paramObject);
}
