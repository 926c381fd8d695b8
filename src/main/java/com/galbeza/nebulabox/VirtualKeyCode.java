/*
 * Translates Android key codes into virtual-key codes and returns 0 for any key it does not know.
 * Four contiguous Android ranges are shifted by a fixed offset, and the remaining keys are mapped
 * one by one in a switch.
 */
package com.galbeza.nebulabox;

public class VirtualKeyCode
{
    /**
     * The ranges are tested before the switch, and no switch value falls inside them, so each
     * Android code has at most one result.
     */
    public static int androidKeyToVirtualKey(int keycode)
    {
        int virtualKeyCode = 0;
        if (keycode >= 29 && keycode <= 54) //a~z
        {
            // Letters keep their order, so code 29 gives 65 and code 54 gives 90, the uppercase
            // ASCII values.
            virtualKeyCode = keycode + 65 - 29;
        }
        else if (keycode >= 7 && keycode <= 16) //0~9
        {
            // Digits map onto their ASCII values: code 7 gives 48 and code 16 gives 57.
            virtualKeyCode = keycode + 48 - 7;
        }
        else if (keycode >= 131 && keycode <= 142) //f1~12
        {
            // The twelve function keys: code 131 gives 112 and code 142 gives 123.
            virtualKeyCode = keycode + 112 - 131;
        }
        else if (keycode >= 144 && keycode <= 153) // numpad 0~9
        {
            // The keypad digits: code 144 gives 96 and code 153 gives 105.
            virtualKeyCode = keycode + 96 - 144;
        }
        else
            switch (keycode)
            {
                // Android home maps to a modifier key, not to the navigation Home key, which comes
                // from code 122.
                case 3: //home -> left win
                    virtualKeyCode = 91;
                    break;
                case 19: //up
                    virtualKeyCode = 38;
                    break;
                case 22: //right
                    virtualKeyCode = 39;
                    break;
                case 20: //down
                    virtualKeyCode = 40;
                    break;
                case 21: //left
                    virtualKeyCode = 37;
                    break;
                case 59: //shift_left
                    virtualKeyCode = 160; //161 is right_shift
                    break;
                case 113: //ctrl_left
                    virtualKeyCode = 162; //163 is right ctrl
                    break;
                case 57: //alt_left
                    virtualKeyCode = 164;
                    break;
                case 58: //alt_right
                    virtualKeyCode = 165;
                    break;
                case 60: //shift_right
                    virtualKeyCode = 161;
                    break;
                case 68: //`
                    virtualKeyCode = 192;
                    break;
                case 111: //ESC
                    virtualKeyCode = 27;
                    break;
                case 62: //Space
                    virtualKeyCode = 32;
                    break;
                case 69: //-
                    virtualKeyCode = 189;
                    break;
                case 67: //backspace
                    virtualKeyCode = 8;
                    break;
                case 61: //TAB
                    virtualKeyCode = 9;
                    break;
                case 70: //=
                    virtualKeyCode = 187;
                    break;
                case 71: //[
                    virtualKeyCode = 219;
                    break;
                case 72: //]
                    virtualKeyCode = 221;
                    break;
                case 73: //\
                    virtualKeyCode = 220;
                    break;
                case 74://;
                    virtualKeyCode = 186;
                    break;
                case 75: //'
                    virtualKeyCode = 222;
                    break;
                case 66: //Enter, Enter
                    virtualKeyCode = 13;
                    break;
                case 55: //,
                    virtualKeyCode = 188;
                    break;
                case 56: //.
                    virtualKeyCode = 190;
                    break;
                case 76: ///
                    virtualKeyCode = 191;
                    break;
                case 92: //Page Up
                    virtualKeyCode = 33;
                    break;
                case 93: //Page Down
                    virtualKeyCode = 34;
                    break;
                case 123: //End
                    virtualKeyCode = 35;
                    break;
                case 122: //Home
                    virtualKeyCode = 36;
                    break;

                case 116: //Scr Lk ScrLk, SysRq
                    virtualKeyCode = 145;
                    break;
                case 124: //Insert
                    virtualKeyCode = 45;
                    break;
                case 112: //Delete
                    virtualKeyCode = 46;
                    break;
                case 143: //Num Lk, NumLock
                    virtualKeyCode = 144;
                    break;
                case 115:
                    virtualKeyCode = 20; //caps
                    break;
                case 121:
                    virtualKeyCode = 19; //pause
                    break;
                case 154:
                    virtualKeyCode = 111; //num /
                    break;
                case 155:
                    virtualKeyCode = 106; //num *
                    break;
                case 156:
                    virtualKeyCode = 109; //num -
                    break;
                case 157:
                    virtualKeyCode = 107; //num +
                    break;
                case 158:
                    virtualKeyCode = 110; //num .
                    break;
                case 160:
                    // The keypad Enter gets the same value as the main Enter key, so the two
                    // cannot be told apart after translation.
                    virtualKeyCode = 13; //num Enter
                    break;
                // Code 114, right control on Android, takes the right-control value.
                case 114:
                    virtualKeyCode = 163;
                    break;
            }
        // Stays 0 for any code that no branch matches, including negative codes.
        return virtualKeyCode;
    }
}
