/*
 * Records which filter applies to one photo and tags it with an id drawn from a counter shared by
 * the whole process, so each new record gets a fresh id.
 */
package com.collage.editor.library;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The filter shown on one photo. The id changes whenever the filtered photo does.
 */
public class Effect_parameter implements Serializable {
   public static final String EXTRA = "effect_parameter";
   /**
    * Static, so it is not serialized with instances; ids run 1, 2, 3 in construction order across
    * all records.
    */
   public static final AtomicInteger ID_COUNTER = new AtomicInteger(1);
   public int id;
   /**
    * The index of the filter in the filter screen's list.
    */
   public final int filter;

   public Effect_parameter(int filter) {
      id = ID_COUNTER.getAndIncrement();
      this.filter = filter;
   }

   /**
    * The copy keeps the same id, so it counts as the same filtered photo.
    */
   public Effect_parameter(Effect_parameter other) {
      id = other.id;
      filter = other.filter;
   }

   public void setId(int id) {
      this.id = id;
   }
}
