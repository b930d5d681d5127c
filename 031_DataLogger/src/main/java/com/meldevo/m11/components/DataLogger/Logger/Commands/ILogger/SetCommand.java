package com.meldevo.m11.components.DataLogger.Logger.Commands.ILogger;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.DataLogger.Logger.Commands.ICommand;

		/**
		 * Represents the information required to perform a <code>set</code>
		 * operation on a specific <code>ObjectId</code>
		 */
		public class SetCommand implements ICommand
		{

			/**
			 * The <code>ObjectId</code> that determines on what object we would like to <code>set</code> the value for
			 */
			private ObjectId theObjectId;

			/**
			 * The value that we want to <code>set</code>
			 */
			private Object theValue;

			/**
			 * The result of the set operation
			 */
			private SetResult theSetResult;

			/**
			 * Creates a new <code>SetCommand</code> using the given <code>objectId</code>,
			 * <code>value</code> and <code>setResult</code>
			 * 
			 * @param objectId
			 *            The id of the <code>ISource</code> that we would like to <code>set</code> the value for
			 * @param value
			 *            The value that we would like to <code>set</code> for selected <code>ObjectId</code>
			 * @param setResult
			 *            The result of the set operation
			 * @throws NullPointerException
			 *             If one of the arguments is null
			 */
			public SetCommand(ObjectId objectId, Object value, SetResult setResult) {
				// Unlike GetCommand, the value itself must be non-null too, so getValue never
				// returns null and null cannot be used as a value to set.
				if (objectId == null || setResult == null || value == null) {
					throw new NullPointerException();
				}
				this.theObjectId = objectId;
				this.theValue = value;
				this.theSetResult = setResult;
			}

			/**
			 * Returns the id of the object whose value we want to {@code set}
			 * 
			 * @return <code>ObjectId</code>
			 */
			public ObjectId getObjectId() {
				return this.theObjectId;
			}

			/**
			 * Returns the value that we want to {@code set}
			 * 
			 * @return <code>Object</code>
			 */
			public Object getValue() {
				return this.theValue;
			}

			/**
			 * Returns the result for this operation
			 * 
			 * @return <code>SetResult</code>
			 */
			public SetResult getResult() {
				return this.theSetResult;
			}

			/**
			 * Set error result for this operation
			 */
			public void setErrorResult() {
				// Failure is reported by marking the result unsuccessful; the constructor
				// guarantees the result is non-null here.
				this.theSetResult.setSuccessful(false);
			}
		}
