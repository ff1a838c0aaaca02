/*
 * Model for one link between a Participants row and a Share row, keyed by _id, which has no
 * setter; Share_Participants_Table fills it on load and after insert.
 */
package com.lanterix.todo.database;

import com.dbflow5.structure.BaseModel;

public final class Share_Participants extends BaseModel {
  long _id;

  Participants participants;

  Share share;

  public final long getId() {
    return _id;
  }

  public final Participants getParticipants() {
    return participants;
  }

  public final void setParticipants(Participants participants) {
    this.participants = participants;
  }

  public final Share getShare() {
    return share;
  }

  public final void setShare(Share share) {
    this.share = share;
  }
}
