// Asks the core for the names at its path ['app']: RequestWithinCallIntoAndroid{id=1, args=ObjPathArgs{['app']}}
var port = android.getNamedMessagePort('ipc_listCoreObjPath');
port.onmessage = function (e) { globalThis.reply = new Uint8Array(e.data); };
port.postMessage(new Uint8Array([8, 1, 18, 5, 10, 3, 97, 112, 112]));
