package net.bravotec.shuruisutilities.crate;

import java.io.IOException;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/** One prize of a crate: an item stack, a server command ({@code %player} = the winner) and/or a message, with its weight. */
public class CrateReward {
    @JsonAdapter(StackJson.class)
    public ItemStack stack;
    public int weight = 1;
    public String command = "";
    public String message = "";

    public CrateReward() {
    }

    public CrateReward(ItemStack stack, int weight) {
        this.stack = stack;
        this.weight = weight;
    }

    /** "3x Diamond", "/give ..." or the message, for the reward lists. */
    public String describe() {
        if (stack != null && !stack.m_41619_()) return stack.m_41613_() + "x " + stack.m_41786_().getString();
        if (command != null && !command.isBlank()) return "/" + command;
        return message == null ? "" : message;
    }

    /** A stack is saved as its item NBT in text form. */
    static final class StackJson extends TypeAdapter<ItemStack> {
        @Override
        public void write(JsonWriter out, ItemStack stack) throws IOException {
            if (stack == null) out.nullValue();
            else out.value(stack.m_41739_(new CompoundTag()).toString());
        }

        @Override
        public ItemStack read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
            String text = in.nextString();
            try {
                return ItemStack.m_41712_(TagParser.m_129359_(text));
            } catch (Exception e) {
                throw new IOException("Bad item stack " + text, e);
            }
        }
    }
}
