// Stand-in for DBFlow 5's SQLite query builder, written for this project:
// select().from(table).where(..).and(..) reads models through the table's generated adapter.
package com.dbflow5.query;

import com.dbflow5.query.property.IProperty;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public final class SQLite {
  private SQLite() {}

  /** SELECT * (the project passes no columns). */
  public static Select select(IProperty... properties) {
    return new Select(false);
  }

  /** SELECT COUNT(*) (the project passes no columns). */
  public static Select selectCountOf(IProperty... properties) {
    return new Select(true);
  }

  public static final class Select {
    private final boolean count;

    Select(boolean count) {
      this.count = count;
    }

    public <T> Where<T> from(Class<T> table) {
      return new Where<>(table, count);
    }

    public <T> Where<T> from(KClass<T> table) {
      return from(JvmClassMappingKt.getJavaClass(table));
    }
  }
}
