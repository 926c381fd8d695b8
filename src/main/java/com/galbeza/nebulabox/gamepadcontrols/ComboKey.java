/*
 * Pairs one key byte with an ordered list of further key bytes, taken from int arguments narrowed
 * to bytes, and flattens the list back into a byte array on request.
 */
package com.galbeza.nebulabox.gamepadcontrols;

import java.util.ArrayList;

public class ComboKey
{
    public byte key;
    public ArrayList<Byte> dikeys;

    public ComboKey(int key, Integer... dikeys)
    {
        this.key = (byte)key;
        this.dikeys = new ArrayList<Byte>(dikeys.length);
        for(int i=0; i<dikeys.length; i++)
        {
            this.dikeys.add(dikeys[i].byteValue());
        }
    }

    public byte[] dikeysToBytes()
    {
        byte[] ret = new byte[this.dikeys.size()];
        for(int i=0; i<this.dikeys.size(); i++)
        {
            ret[i] = this.dikeys.get(i).byteValue();
        }
        return ret;
    }
}
