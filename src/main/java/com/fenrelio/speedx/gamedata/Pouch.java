/*
 * Keeps a player's credit balance as three counters (earned credits, tapCredits and spent
 * credits), where the balance is credits plus tapCredits minus spentCredits. addCredits and
 * spendCredits snapshot the old state with clone, change one counter, persist through PouchManager
 * under KEY_POUCH, and then pass old and new to every registered PouchListener. sync merges a
 * server copy and fires onPouchSynced instead. The listener list is guarded by the instance lock
 * and is not serialized, and the counters round-trip through toJSON and the JSONObject
 * constructor.
 */
package com.fenrelio.speedx.gamedata;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Pouch
implements Serializable, Cloneable
{
   private static final long serialVersionUID = 1L;
   /**
    * Storage key handed to PouchManager by save; a pouch is always written under this one key.
    */
   static final String KEY_POUCH = "__install__info__";

   private int credits;
   int tapCredits;
   private int spentCredits;
   /**
    * Marked transient, so a deserialized pouch starts with no listeners. Object.clone copies
    * fields shallowly, so a clone shares this same list object.
    */
   private transient ArrayList listeners;

   public Pouch()
   {
   }

   /**
    * A missing or non-integer key makes getInt throw, and the exception is rethrown unchecked, so
    * no partly filled pouch is returned.
    */
   public Pouch(final JSONObject json)
   {
      try
      {
         credits = json.getInt("credits");
         tapCredits = json.getInt("tapCredits");
         spentCredits = json.getInt("spentCredits");
      }
      catch (final JSONException e)
      {
         throw new RuntimeException(e);
      }
   }

   public int getBalance()
   {
      // For example, credits 100, tapCredits 20 and spentCredits 30 give a balance of 90.
      return credits + tapCredits - spentCredits;
   }

   public void addCredits(final int amount)
   {
      // The snapshot is taken before the change so listeners receive both the previous and the
      // current counters.
      final Pouch old = clone();
      credits += amount;
      save();
      notifyListeners(old);
   }

   public void spendCredits(final int amount)
   {
      // Spending exactly the balance is allowed and leaves zero; a larger amount throws before any
      // counter is changed, saved or announced.
      if (amount > getBalance())
      {
         throw new IllegalArgumentException("Amount to spend is bigger than current balance! (" + amount + " > " + getBalance() + ") -> " + credits + " + " + tapCredits + " - " + spentCredits);
      }
      final Pouch old = clone();
      spentCredits += amount;
      save();
      notifyListeners(old);
   }

   public void update()
   {
      Log.d("Pouch", "Requesting update from tapjoy");
      com.tapjoy.i.a();
      com.tapjoy.i.a(new TapjoyUpdateCallback(this));
   }

   public void sync(final Pouch serverPouch)
   {
      Log.d("Pouch", "Syncing " + this + " / " + serverPouch);
      // Merges only when the server balance is higher. Each counter then takes the larger of the
      // two values, for example local 50/0/30 (balance 20) against server 60/0/20 (balance 40)
      // gives 60/0/30, which is a balance of 30.
      if (getBalance() < serverPouch.getBalance())
      {
         credits = Math.max(serverPouch.credits, credits);
         tapCredits = Math.max(serverPouch.tapCredits, tapCredits);
         spentCredits = Math.max(serverPouch.spentCredits, spentCredits);
         save();
         notifyReset();
      }
   }

   final void save()
   {
      Log.d("Pouch", "Saving pouch " + toString());
      PouchManager.save(KEY_POUCH, this);
   }

   public void addUpdateListener(final PouchListener listener)
   {
      synchronized (this)
      {
         if ((listeners == null))
         {
            listeners = new ArrayList();
         }
         listeners.add(listener);
      }
   }

   public boolean hasListeners()
   {
      synchronized (this)
      {
         return ((listeners != null) && (!listeners.isEmpty()));
      }
   }

   /**
    * The list is copied under the lock, so this pass reaches the listeners registered when it
    * began, whatever is added or removed meanwhile.
    */
   final void notifyListeners(final Pouch old)
   {
      final ArrayList copy;
      synchronized (this)
      {
         if ((listeners == null) || (listeners.isEmpty()))
         {
            return;
         }
         copy = new ArrayList(listeners);
      }
      final int count = copy.size();
      for (int i = 0; i < count; i++)
      {
         ((PouchListener)copy.get(i)).onPouchChanged(old, this);
      }
   }

   private void notifyReset()
   {
      // Same snapshot-and-iterate pattern as notifyListeners, so a listener may add or remove
      // listeners during the callback.
      final ArrayList copy;
      synchronized (this)
      {
         if ((listeners == null) || (listeners.isEmpty()))
         {
            return;
         }
         copy = new ArrayList(listeners);
      }
      final int count = copy.size();
      for (int i = 0; i < count; i++)
      {
         ((PouchListener)copy.get(i)).onPouchSynced();
      }
   }

   public void removeAllListeners()
   {
      synchronized (this)
      {
         synchronized (this)
         {
            if (listeners != null)
            {
               listeners.clear();
            }
         }
      }
   }

   public JSONObject toJSON()
   {
      final JSONObject json = new JSONObject();
      try
      {
         json.put("credits", credits);
         json.put("tapCredits", tapCredits);
         json.put("spentCredits", spentCredits);
      }
      catch (final JSONException e)
      {
         throw new RuntimeException(e);
      }
      return json;
   }

   @Override
   public Pouch clone()
   {
      Pouch copy = null;
      try
      {
         // Shallow copy. The int counters are independent, but listeners refers to the same list
         // as this pouch.
         copy = (Pouch)super.clone();
      }
      catch (final CloneNotSupportedException e)
      {
         throw new RuntimeException();
      }
      return copy;
   }

   @Override
   public String toString()
   {
      return super.toString() + " [credits: " + credits + ", tapCredits: " + tapCredits + ", spentCredits: " + spentCredits + "]" + " balance = " + getBalance();
   }
}
