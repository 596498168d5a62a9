/*
 * Holds legacy save progress, two lists and an unlocked-race count, under the fixed field names a,
 * b and c. Its readObject reads those fields by name from the serialized form. It logs the
 * stream's class name, serial version and field list, and keeps the initial empty lists and 0 for
 * any field the stream lacks.
 */
package com.fenrelio.speedx.legacy;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.ArrayList;

public class SaveData implements Serializable
{
    
    /**
     * Must equal the value in existing saved streams, or deserialization rejects them.
     */
    private static final long serialVersionUID = -39033113503525178L;

    // field names match the serialized form read in readObject
    ArrayList a = new ArrayList();
    ArrayList b = new ArrayList();
    int c = 0;

    // getters
    public ArrayList getProgressPerStage() { return this.a; }
    public ArrayList getScorePerStage() { return this.b; }
    public int getTotalUnlockedRaces() { return this.c; }
    
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField f = s.readFields();
        // get name of serialized class
        ObjectStreamClass osc = f.getObjectStreamClass();
        Log.d("Speedx::Storage", "Serialized class full name: " + osc.getName());
        Log.d("Speedx::Storage", "  suid: " + osc.getSerialVersionUID());
        
        Log.d("Speedx::Storage", "Field list:");
        for(ObjectStreamField oclField : osc.getFields())
        {
            // The field list goes to standard output rather than the log, one type code and name
            // per line.
            System.out.println("    " + oclField.getTypeCode() + " " + oclField.getName());
        }
        
        // The second argument is the default used when the stream has no field of that name.
        a = (ArrayList)f.get("a", a);
        Log.d("Speedx::Storage", "Field field (a -> progressPerStage) loaded: " + a);
        
        b = (ArrayList)f.get("b", b);
        Log.d("Speedx::Storage", "Second field (b -> scorePerStage) loaded: " + b);
        
        c = f.get("c", c);
        Log.d("Speedx::Storage", "Third field (c -> totalUnlockedRaces) loaded: " + c);
    }
}
