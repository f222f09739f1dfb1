/**
 * An undoable edit.
 */
abstract class Backup {

	/**
	 * Edits apply when constructed; undo reverses that and redo applies it again.
	 */
	abstract void undo();

	abstract void redo();
}
