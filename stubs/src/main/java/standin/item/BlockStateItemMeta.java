/*
 * Part of the stand-in for the Bukkit/Paper API, written for this project: the meta of a block
 * item that can keep its block's state. The state is the server's object; setBlockState lets the
 * stand-in server and tests store one. Copies share it, and it is not written by serialize().
 */
package standin.item;

import java.util.Objects;

import org.bukkit.block.BlockState;
import org.bukkit.inventory.meta.BlockStateMeta;

public class BlockStateItemMeta extends BaseMeta implements BlockStateMeta {

    private BlockState state;

    @Override
    public boolean hasBlockState() {
        return state != null;
    }

    @Override
    public BlockState getBlockState() {
        return state;
    }

    public void setBlockState(BlockState state) {
        this.state = state;
    }

    @Override
    public BlockStateItemMeta clone() {
        return (BlockStateItemMeta) super.clone();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(((BlockStateItemMeta) other).state, state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), state);
    }
}
