// A small core for the tests and the start example: the project holds no core of its own.
globalThis.app = { name: 'test core', started: Date.now() };
